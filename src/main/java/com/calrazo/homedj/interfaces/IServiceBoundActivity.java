/*
 * Declares an activity that exposes its bound PlayerService.
 */
package com.calrazo.homedj.interfaces;

import com.calrazo.homedj.domain.PlayerService;

public interface IServiceBoundActivity {
    PlayerService get_Service();
}
