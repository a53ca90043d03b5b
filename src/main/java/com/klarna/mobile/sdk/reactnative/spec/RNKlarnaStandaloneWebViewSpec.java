/*
 * Abstract React Native view manager base that hands prop updates and commands to an
 * RNKlarnaStandaloneWebViewManagerDelegate built around this manager. Subclasses supply the view
 * and the RNKlarnaStandaloneWebViewManagerInterface methods, which the delegate reaches through
 * the reference it is given.
 */
package com.klarna.mobile.sdk.reactnative.spec;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaStandaloneWebViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaStandaloneWebViewManagerInterface;

abstract public class RNKlarnaStandaloneWebViewSpec<T extends View> extends SimpleViewManager<T> implements RNKlarnaStandaloneWebViewManagerInterface<T> {
  private final ViewManagerDelegate<T> viewManagerDelegate;

  public RNKlarnaStandaloneWebViewSpec() {
     // Passing this lets the delegate call back into the subclass's interface methods, which are
     // declared by the interface this class implements.
     this.viewManagerDelegate = new RNKlarnaStandaloneWebViewManagerDelegate<T, RNKlarnaStandaloneWebViewSpec<T>>(this);
  }

  @Nullable
  @Override
  protected ViewManagerDelegate<T> getDelegate() {
    return viewManagerDelegate;
  }

  @Override
  public void receiveCommand(@NonNull T view, String commandName, @Nullable ReadableArray args) {
    // Commands are forwarded unchanged, so subclasses need not override this.
    viewManagerDelegate.receiveCommand(view, commandName, args);
  }
}
