/*
 * Loads images with Glide. `ImageRequestBuilder` only collects the context, URL, placeholder,
 * listener and target view, and nothing is loaded until `load` is given the builder.
 * `isContextValid` lets callers skip a load for an activity that is finishing or destroyed.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

public class ImageLoader {

	/** False for no context, and for an activity that is finishing or destroyed. */
	public static boolean isContextValid(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return !activity.isFinishing() && !activity.isDestroyed();
		}
		return context != null;
	}

	public static void load(ImageRequestBuilder request) {
		// Reads the builder's private fields directly, which the nested class allows. Glide
		// fetches asynchronously and reports success or failure to the listener.
		Glide.with(request.context).load(request.url).placeholder(request.placeholder).listener(request.listener)
				.into(request.target);
	}

	/**
	 * Each setter returns the builder so the calls can be chained; the context is fixed at
	 * construction.
	 */
	public static class ImageRequestBuilder {

		private final Context context;
		private String url;
		private int placeholder;
		private RequestListener<Drawable> listener;
		private ImageView target;

		public ImageRequestBuilder(Context context) {
			this.context = context;
		}

		public ImageRequestBuilder url(String url) {
			this.url = url;
			return this;
		}

		public ImageRequestBuilder placeholder(int placeholder) {
			this.placeholder = placeholder;
			return this;
		}

		public ImageRequestBuilder listener(RequestListener<Drawable> listener) {
			this.listener = listener;
			return this;
		}

		public ImageRequestBuilder into(ImageView target) {
			this.target = target;
			return this;
		}
	}
}
