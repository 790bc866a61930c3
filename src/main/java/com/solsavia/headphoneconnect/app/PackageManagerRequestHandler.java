package com.solsavia.headphoneconnect.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class PackageManagerRequestHandler extends RequestHandler {

	public static final String TAG = PackageManagerRequestHandler.class.getSimpleName();

	// Scheme unique to this RequestHandler, so Picasso will only use it if finding an
	// image that uses this scheme
	public static final String SCHEME = "app_launcher_request_handler";

	private PackageManager packageManager;
	private Context context;

	/**
	 * This object is responsible for loading the launcher icon from the package manager and
	 * packaging this operation into a RequestHandler.Result. The resulting bitmap is then
	 * handled by Picasso.
	 */
	public PackageManagerRequestHandler(Context context) {
		this.context = context;
		packageManager = this.context.getPackageManager();
	}

	/**
	 * This method returns true if a request intercepted by picasso uses the scheme of
	 * this request handler
	 */
	@Override
	public boolean canHandleRequest(Request data) {

		// Only URIs whose scheme equals SCHEME are claimed, so other Picasso requests pass to
		// other handlers.
		return SCHEME.equals(data.uri.getScheme());
	}

	/**
	 * This method is called by Picasso to load the launcher icon of the package named by
	 * the request's host. It is then packaged into a RequestHandler.Result and relayed
	 * back to Picasso.
	 */
	@Override
	public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {

		String packageName = request.uri.getHost();

		// Loads the launcher icon of the package
		Bitmap bitmap = AppUtils.getLauncherFromPackageManager(context, packageManager, packageName);

		// Packages up the bitmap into a Result
		return new Result(bitmap, Picasso.LoadedFrom.DISK);

	}

}
