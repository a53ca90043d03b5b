/*
 * Routes props and commands for the checkout view to its view manager: returnUrl is forwarded as a
 * nullable String, and the resume, suspend and setSnippet commands are dispatched by name.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RNKlarnaCheckoutViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RNKlarnaCheckoutViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RNKlarnaCheckoutViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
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
      case "resume":
        mViewManager.resume(view);
        break;
      case "setSnippet":
        // The snippet is read from the first element of the command's argument array; the other
        // two commands take no arguments.
        mViewManager.setSnippet(view, args.getString(0));
        break;
      case "suspend":
        mViewManager.suspend(view);
        break;
      // Any other command name does nothing.
      default:
    }
  }
}
