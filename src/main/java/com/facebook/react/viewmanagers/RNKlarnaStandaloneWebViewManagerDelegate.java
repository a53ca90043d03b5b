/*
 * Routes props and commands for the standalone web view to its view manager. bounces defaults to
 * false on null, overScrollMode and returnUrl pass through as nullable Strings, and unknown props
 * go to the base delegate. The navigation commands take no arguments except load, which reads its
 * URI from the first array element.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RNKlarnaStandaloneWebViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RNKlarnaStandaloneWebViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RNKlarnaStandaloneWebViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "bounces":
        mViewManager.setBounces(view, value == null ? false : (boolean) value);
        break;
      case "overScrollMode":
        mViewManager.setOverScrollMode(view, value == null ? null : (String) value);
        break;
      case "returnUrl":
        mViewManager.setReturnUrl(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    switch (commandName) {
      case "goBack":
        mViewManager.goBack(view);
        break;
      case "goForward":
        mViewManager.goForward(view);
        break;
      case "load":
        // The URI is the first argument, so args must hold at least one element for this command.
        mViewManager.load(view, args.getString(0));
        break;
      case "reload":
        mViewManager.reload(view);
        break;
      // Other command names are ignored.
      default:
    }
  }
}
