/*
 * Declares a source of search text used as search criteria.
 */
package com.calrazo.homedj.interfaces;

public interface ISearchCriteria {
    String get_SearchText();
}
