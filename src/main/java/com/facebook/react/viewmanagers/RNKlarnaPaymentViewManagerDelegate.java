/*
 * Routes props and commands for the payment view to its view manager. The category and returnUrl
 * props pass through as nullable Strings, and other props go to the base delegate. Each command
 * reads its arguments by position from the ReadableArray and calls the matching manager method.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RNKlarnaPaymentViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RNKlarnaPaymentViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RNKlarnaPaymentViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "category":
        mViewManager.setCategory(view, value == null ? null : (String) value);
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
      case "authorize":
        // Argument order matters: index 0 is the autoFinalize boolean and index 1 the categories
        // string, matching the interface's parameter order.
        mViewManager.authorize(view, args.getBoolean(0), args.getString(1));
        break;
      case "finalize":
        mViewManager.finalize(view, args.getString(0));
        break;
      case "initialize":
        // Index 0 becomes clientToken and index 1 becomes eventKey.
        mViewManager.initialize(view, args.getString(0), args.getString(1));
        break;
      case "load":
        mViewManager.load(view, args.getString(0));
        break;
      case "loadPaymentReview":
        mViewManager.loadPaymentReview(view);
        break;
      case "reauthorize":
        mViewManager.reauthorize(view, args.getString(0));
        break;
      default:
    }
  }
}
