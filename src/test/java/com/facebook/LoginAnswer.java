package com.facebook;

import android.content.Intent;

import java.util.Date;

/** Test helper: plays the login activity's answer, a new token granting what it was asked for or an error. */
public final class LoginAnswer {
	public static Intent grant(Intent login, String token) {
		AuthorizationClient.AuthorizationRequest request = (AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
		AccessToken granted = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 7200000), new Date(),
				AccessTokenSource.WEB_VIEW, request.getPermissions());
		return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, granted));
	}

	/** The login activity's answer when the login fails with error. */
	public static Intent fail(Intent login, String error) {
		AuthorizationClient.AuthorizationRequest request = (AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
		return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createErrorResult(request, error, null));
	}
}
