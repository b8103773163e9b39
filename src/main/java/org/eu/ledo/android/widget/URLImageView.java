package org.eu.ledo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eu.ledo.android.R;
import org.eu.ledo.android.RestClient;

/**
 * Wraps the ImageView and ProgressBar from url_image_view and loads url into the image through
 * Picasso, with src as the placeholder.
 */
public class URLImageView extends RelativeLayout implements
		RestClient.HttpClientProgressCallback {
	private String url = null;
	private Drawable src = null;
	private ImageView imageView = null;
	/**
	 * Shared by all instances and keyed by url.hashCode(), so two URLs with equal hashes share one
	 * entry.
	 */
	public static Map<Integer, Bitmap> urlCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
	private ProgressBar progressBar;
	private int scale = 1;
	private int imageWidth;
	private int imageHeight;

	/**
	 * The index is the scale attribute value. Value 7 (CENTER_INSIDE) is never applied from here,
	 * because init handles it separately.
	 */
	private static final ImageView.ScaleType[] sScaleTypeArray = {
        ImageView.ScaleType.MATRIX,
        ImageView.ScaleType.FIT_XY,
        ImageView.ScaleType.FIT_START,
        ImageView.ScaleType.FIT_CENTER,
        ImageView.ScaleType.FIT_END,
        ImageView.ScaleType.CENTER,
        ImageView.ScaleType.CENTER_CROP,
        ImageView.ScaleType.CENTER_INSIDE
    };

	public URLImageView(Context context) {
		super(context);
		init(context);
	}

	public URLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.URLImageView);
		// Indexes 0 to 4 follow the order of the URLImageView styleable. Scale defaults to 1
		// (FIT_XY), and the sizes default to -1.
		url = a.getString(0);
		src = a.getDrawable(1);
		scale = a.getInt(2, 1);
		imageWidth = a.getLayoutDimension(3, -1);
		imageHeight = a.getLayoutDimension(4, -1);
		a.recycle();
		init(context);
	}

	public URLImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.URLImageView);
		url = a.getString(0);
		src = a.getDrawable(1);
		scale = a.getInt(2, 1);
		imageWidth = a.getLayoutDimension(3, -1);
		imageHeight = a.getLayoutDimension(4, -1);
		a.recycle();
		init(context);
	}

	private void init(Context context) {
		setGravity(30);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.url_image_view, this, true);
		imageView = (ImageView) findViewById(R.id.img);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// In the layout editor no drawable is set and nothing is loaded.
		if (!isInEditMode()) {

			// instanceof is false for null, so with no src the drawable is left as inflated.
			if (this.src instanceof Drawable) {
				imageView.setImageDrawable(this.src);
			}
			// Scale must be between 0 and 7; any other value throws here. For 7 the scale type is
			// left as it is and the height becomes wrap_content.
			if (scale != 7) {
		        imageView.setScaleType(sScaleTypeArray[scale]);
			} else {
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				imageView.setLayoutParams(params);
			}
			
			loadImage();// Method call to load the image from the URL
		}
	}

	/**
	 * Method to fetch the URL associated with the ImageView
	 * 
	 * @return a string value of the URL associated with the ImageView
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Setter method to set the URL of the Image source
	 * 
	 * @param url
	 *            String value of the URL
	 */
	public void setUrl(String url) {
		this.url = url;
		// Every set starts a new load, even for the same URL.
		loadImage();
	}

	protected void loadImage() {
		Picasso.with(getContext())
				.load(url)
				.placeholder(src)
				.into(imageView);

	}

	/**
	 * Getter method which fetches the bitmap shown in the ImageView
	 * 
	 * @return Bitmap of the ImageView, or null if it has no drawable
	 */
	public Bitmap getImageBitmap() {
		// The drawable must be a BitmapDrawable, or the cast throws.
		return (this.imageView.getDrawable()!=null)?((BitmapDrawable) this.imageView.getDrawable()).getBitmap():null;
	}

	/**
	 * Sets the bitmap with the ImageView
	 * 
	 * @param bitmap
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (url != null) {
			if (urlCache == null) {
				urlCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
			}
			// Whatever is shown is cached under the current url. After toGrayScale the gray bitmap
			// is the one cached, and ImageDownloader will return it for that URL.
			urlCache.put(url.hashCode(), bitmap);
		}
		imageView.setImageBitmap(bitmap);		
	}

	/**
	 * Sets the URI of the bitmap opened from the local system
	 * 
	 * @param uri
	 */
	public void setImageURI(Uri uri) {
		if (uri != null) {
			imageView.setImageURI(uri);
		}
	}

	/**
	 * Restores the colors of the ImageView by reloading the image from the URL
	 */
	public void toColor() {
		// Reloads through Picasso, not urlCache, so the colored image is fetched again.
		if (url != null)
			setUrl(url);
	}

	/**
	 * Converts the image of the ImageView to grey scale
	 */
	public void toGrayScale() {
		if (getImageBitmap() != null) {
			int height, width;
			height = getImageBitmap().getHeight();
			width = getImageBitmap().getWidth();
			Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 maps every pixel to grey while keeping alpha.
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(getImageBitmap(), 0, 0, paint);
			setImageBitmap(bmpGrayscale);
		}
	}

	/**
	 * Overriding method for HttpClientProgressCallback. It provides us with the progress of the 
	 * download process
	 */
	@Override
	public void onProgressUpdate(long total, long partial) {
		progressBar.setVisibility(View.VISIBLE);
		// Only the maximum is set here; partial is not applied to the bar.
		progressBar.setMax((int) total);
	}

	/**
	 * Extracts the file name from a URL string 
	 * @param fullName The URL string value
	 * @return A string of the filename of the image file from the URL 
	 */
	private String extractFileName(String fullName) {
		if (fullName == null)
			return null;
		fullName = fullName.replace('\\', '/');
		int start = fullName.lastIndexOf("/");
		if (start == -1) {
			start = 0;
		} else {
			start = start + 1;
		}
		return fullName.substring(start, fullName.length());
	}

	/**
	 * Returns the filename of an URL string
	 * @return A string value of the file name 
	 */
	public String getFileName() {
		return extractFileName(url);
	}

	/**
	 * This is an overriding method and is to indicated the completion of the 
	 * download process
	 */
	@Override
	public void onComplete(Object result) {
		// INVISIBLE keeps the bar's space in the layout.
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * This class helps us to download the image in the background thread. This is an overriding 
	 * class for AsyncTask
	 */
	public class ImageDownloader extends AsyncTask<String, Integer, Bitmap> {
		View bmImage;
		private RestClient.HttpClientProgressCallback mCallback;

		/**
		 * Constructor
		 * @param bmImage The ImageView
		 */
		public ImageDownloader(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		public ImageDownloader(URLImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Constructor 
		 * @param bmImage ImageView to which the image needs to be updated
		 * @param callback
		 * @see org.eu.ledo.android.RestClient HttpClientProgressCallback
		 */
		public ImageDownloader(ImageView bmImage,
				RestClient.HttpClientProgressCallback callback) {
			this.bmImage = bmImage;
			mCallback = callback;
		}

		public ImageDownloader(URLImageView bmImage,
				RestClient.HttpClientProgressCallback callback) {
			this.bmImage = bmImage;
			mCallback = callback;
		}

		/**
		 * An asynchronous task to fetch the image from the cache or the URL
		 */
		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			Bitmap mIcon = null;
			if (urlCache == null) {
				urlCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
			}
			if (urlCache.containsKey(url.hashCode())) {
				mIcon = urlCache.get(url.hashCode());
			} else {
				try {
					InputStream in = new java.net.URL(url).openStream();
					mIcon = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// On failure the result is null, and onPostExecute still sets it.
					Log.e("Error", e.getMessage());
				}
			}
			return mIcon;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (mCallback != null) {
				// The maximum is fixed at 100, as in WSTask.
				mCallback.onProgressUpdate(100, progress[0]);
			}
		}

		/**
		 * Overriding method to set the layout once we get the image from the URL
		 */
		protected void onPostExecute(Bitmap result) {
			// URLImageView is a RelativeLayout, not an ImageView, so only one branch applies. The
			// URLImageView branch also writes the bitmap into urlCache.
			if (this.bmImage instanceof ImageView)
				((ImageView) this.bmImage).setImageBitmap(result);
			if (this.bmImage instanceof URLImageView)
				((URLImageView) this.bmImage).setImageBitmap(result);
		}

		public void setmCallback(RestClient.HttpClientProgressCallback mCallback) {
			this.mCallback = mCallback;
		}
	}

}
