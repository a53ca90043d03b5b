/*
 * Maps React Native props and commands for the scanning view onto typed calls on a view manager.
 * The framework calls setProperty with a prop name and a raw value; each known name is cast to its
 * setter's type, with a fixed default when the value is null, and any other name goes to the base
 * delegate. receiveCommand routes command names to no-argument manager methods and never reads the
 * args array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

/**
 * U must implement both the base view manager interface and the scanning-view interface, so
 * mViewManager can serve common and scan-specific props alike.
 */
public class RNDyScanViewAndroidManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RNDyScanViewAndroidManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RNDyScanViewAndroidManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "awaitScanStorage":
        // Booleans arrive boxed, and null maps to each prop's default: false here, but true for
        // the torch, overlay, corners, logo and vibration props.
        mViewManager.setAwaitScanStorage(view, value == null ? false : (boolean) value);
        break;
      case "bgColor":
        mViewManager.setBgColor(view, value == null ? null : (String) value);
        break;
      case "bgOpacity":
        // JavaScript numbers arrive as Double and are narrowed to float, for example 0.8 becomes
        // 0.8f; null falls back to 0.5f, as cornerThickness falls back to 15f.
        mViewManager.setBgOpacity(view, value == null ? 0.5f : ((Double) value).floatValue());
        break;
      case "cornerCompletedColor":
        mViewManager.setCornerCompletedColor(view, value == null ? null : (String) value);
        break;
      case "cornerInactiveColor":
        mViewManager.setCornerInactiveColor(view, value == null ? null : (String) value);
        break;
      case "cornerThickness":
        mViewManager.setCornerThickness(view, value == null ? 15f : ((Double) value).floatValue());
        break;
      case "enableSidewaysScanning":
        mViewManager.setEnableSidewaysScanning(view, value == null ? false : (boolean) value);
        break;
      case "expectedBIN":
        mViewManager.setExpectedBIN(view, value == null ? null : (String) value);
        break;
      case "expectedLastFourDigits":
        mViewManager.setExpectedLastFourDigits(view, value == null ? null : (String) value);
        break;
      case "lightTorchWhenDark":
        mViewManager.setLightTorchWhenDark(view, value == null ? true : (boolean) value);
        break;
      case "needsReview":
        mViewManager.setNeedsReview(view, value == null ? false : (boolean) value);
        break;
      case "showCardOverlay":
        mViewManager.setShowCardOverlay(view, value == null ? true : (boolean) value);
        break;
      case "showCorners":
        mViewManager.setShowCorners(view, value == null ? true : (boolean) value);
        break;
      case "showTorratorLogo":
        mViewManager.setShowTorratorLogo(view, value == null ? true : (boolean) value);
        break;
      case "vibrateOnCompletion":
        mViewManager.setVibrateOnCompletion(view, value == null ? true : (boolean) value);
        break;
      // Names not listed above, such as the props common to every view, are left to
      // BaseViewManagerDelegate.
      default:
        super.setProperty(view, propName, value);
    }
  }
  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    switch (commandName) {
      case "onPermissionsGranted":
        mViewManager.onPermissionsGranted(view);
        break;
      case "onResume":
        mViewManager.onResume(view);
        break;
      case "shutdown":
        mViewManager.shutdown(view);
        break;
      // Unknown command names are silently ignored.
      default:
    }
  }
}
