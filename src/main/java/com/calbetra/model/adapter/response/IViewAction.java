package com.calbetra.model.adapter.response;

/**
 * Something the user interface is to do after an action, such as showing an alert.
 */
public interface IViewAction
{
}
