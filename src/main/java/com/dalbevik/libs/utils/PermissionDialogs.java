/*
 * Shows two kinds of permission dialog through CustomDialog, both with a fixed title and cancel
 * turned off. One asks before a request and forwards the user's answer to a PermissionsDispatcher
 * PermissionRequest. The other, for a permission already blocked, sends the user to this app's
 * system settings page. The remaining public methods are aliases that forward to one of these two.
 */
package com.dalbevik.libs.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalbevik.libs.dialog.CustomDialog;

import permissions.dispatcher.PermissionRequest;

public class PermissionDialogs {
	/**
	 *显示权限被禁用的对话框
	 */
	public static void showPermissionDisabledDialog(final Context ctx, String permissionName) {
		CustomDialog dialog = new CustomDialog(ctx);
		dialog.setTitleText("权限申请");
		// The text names the permission passed in permissionName.
		dialog.setContent(permissionName + "权限已被禁用，请点击设置或者到 系统管家、安全中心"
				+ " 将" + permissionName + "权限设置为允许，然后重试。");
		// The single button leads to this app's settings page, where the blocked permission can be
		// allowed by hand.
		dialog.setPositiveButton("去设置", () -> {
			openAppSettings(ctx);
			return true;
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void openAppSettings(Context ctx) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI built from this app's own name makes the details screen open for this
		// app.
		intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
		ctx.startActivity(intent);
	}
	/**
	 *显示权限请求对话框
	 */
	public static void showPermissionRequestDialog(Context ctx, String permissionName, PermissionRequest handler) {
		//显示弹框权限功能声明
		CustomDialog dialog = new CustomDialog(ctx);
		dialog.setTitleText("权限申请");
		dialog.setContent("需要获取" + permissionName + "权限，请允许！");
		// Allow maps to proceed() and deny to cancel(), so either button answers the pending
		// request; cancel is turned off below so that a button choice is needed.
		dialog.setPositiveButton("允许", () -> {
			handler.proceed();
			return true;
		});
		dialog.setNegativeButton("拒绝", () -> {
			handler.cancel();
			return true;
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * This and showPermissionDenied show the blocked-permission dialog; the three methods after
	 * them show the request dialog with the given PermissionRequest.
	 */
	public static void showPermissionDialog(Context ctx, String permissionName) {
		showPermissionDisabledDialog(ctx, permissionName);
	}

	public static void showPermissionDenied(Context ctx, String permissionName) {
		showPermissionDisabledDialog(ctx, permissionName);
	}

	public static void showPermissionDialogWithCallback(Context ctx, String permissionName, PermissionRequest request) {
		showPermissionRequestDialog(ctx, permissionName, request);
	}

	public static void showPermissionRationale(Context ctx, String permissionName, PermissionRequest request) {
		showPermissionRequestDialog(ctx, permissionName, request);
	}

	public static void showPermissionRationaleDialog(Context ctx, String permissionName, PermissionRequest request) {
		showPermissionRequestDialog(ctx, permissionName, request);
	}
}
