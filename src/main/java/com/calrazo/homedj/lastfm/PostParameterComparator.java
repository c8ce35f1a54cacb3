/*
 * Orders post parameters by Name with String.compareTo, which is case-sensitive, so "B" sorts
 * before "a", and a null Name throws.
 */
package com.calrazo.homedj.lastfm;

import com.calrazo.ServiceModel.PostParameter;

import java.util.Comparator;

public class PostParameterComparator implements Comparator<PostParameter> {
    public int compare(PostParameter a, PostParameter b) {
        return a.Name.compareTo(b.Name);
    }
}
