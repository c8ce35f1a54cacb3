/*
 * Groups the analyzer and library ServerState snapshots in one object.
 */
package com.calrazo.homedj.Model;

public class ServerStateInfo {
    public ServerState Analyzer;
    public ServerState Library;
}
