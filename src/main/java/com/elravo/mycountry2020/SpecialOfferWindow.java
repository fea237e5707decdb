/*
 * Shows a dialog for a single offer taken from an OfferObj and fetches the offer's icon in the
 * background. The constructor fills the dialog's text views, wires the close and download buttons,
 * and starts an IconDownloader with the icon URL. The downloader decodes each response into a
 * Bitmap, falling back to the noicon drawable, and caches it under its URL in imageSoftCache. It
 * then calls notifyDataSetChanged on last, which either shows the icon or hides the image view.
 * The static shown flag is true from construction until the dialog is dismissed or cancelled.
 */
package com.elravo.mycountry2020;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mycountry2020.seventeenbullets.RequestManager;
import com.seventeenbullets.offerwall.OfferObj;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SpecialOfferWindow {
    /**
     * Static, so building a new window changes the offer read by the buttons and by
     * notifyDataSetChanged of any earlier window.
     */
    private static OfferObj currObj;

    /**
     * Set true in the constructor and reset to false by the dismiss and cancel listeners.
     */
    public static boolean shown = false;
    private Dialog dialog;

    /**
     * Icons keyed by URL; soft references let the bitmaps be reclaimed under memory pressure, and
     * notifyDataSetChanged handles a cleared one.
     */
    final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Downloads a list of icon URLs one at a time: each request's callback stores the result and
     * calls downloadIcons again, so the chain stops when no uncached URL remains or cancel has
     * been called.
     */
    public class IconDownloader {

		private ArrayList<String> mIconsToDownload = new ArrayList<String>();
		private int mCurrentIconIndex;
		/**
		 * Volatile so that a value set by cancel is visible to the request callbacks, whichever
		 * thread runs them.
		 */
		private volatile boolean mCancelFlag;

		public void go(ArrayList<String> urls) {
			mIconsToDownload = urls;
			mCancelFlag = false;
			mCurrentIconIndex = 0;
			downloadIcons();
		}

		/**
		 * A null body or an undecodable image yields the noicon bitmap instead, so a failed URL
		 * still gets a cache entry and is not requested again in the same pass.
		 */
		protected void onGotIcon(byte[] pngImage, String iconUrl) {
			if (iconUrl != null) {
				Bitmap bitmap = null;
				if (pngImage != null) {
					bitmap = BitmapFactory.decodeByteArray(pngImage, 0,
							pngImage.length);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);
					}
				} else {
					bitmap =  BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);
				}

				if (bitmap != null) {
					imageSoftCache.put(iconUrl,	new SoftReference<Bitmap>(bitmap));
					// last is the owning window, set in its constructor, so the icon view is
					// refreshed as soon as the bitmap is cached.
					if ( last != null )
						last.notifyDataSetChanged();
				}
			}
		}

		public void cancel() {
			mCancelFlag = true;
		}

		public void downloadIcons() {
			if (mCancelFlag)
				return;

			String url = null;
			// Skips cached URLs; url ends on the first uncached one.
			while (mCurrentIconIndex < mIconsToDownload.size()) {
				url = mIconsToDownload.get(mCurrentIconIndex);
				if (imageSoftCache.get(url) == null)
					break;
				mCurrentIconIndex++;
			}
			// The index moves past this URL before the request is sent, so the next downloadIcons
			// call resumes after it; index minus one therefore still points at url.
			if (mCurrentIconIndex < mIconsToDownload.size()) {
				mCurrentIconIndex++;
				final String iconUrl = url;

				RequestManager.instance().sendGetRequest(
						mIconsToDownload.get(mCurrentIconIndex - 1), "",
						15000, 2, new RequestManager.RequestListener() {
					@Override
							public void onSuccess(int code, byte[] body) {
								// After a cancel the callbacks do nothing, which also ends the
								// download chain.
								if (mCancelFlag)
									return;
								onGotIcon(body, iconUrl);
								downloadIcons();
							}

							@Override
							public void onFailure() {
                                if (mCancelFlag)
                                    return;
                                onGotIcon(null, iconUrl);
								downloadIcons();
							}

                            @Override
                            public void onDataReceived(ByteArrayOutputStream baos) {

                            }


							// Lets RequestManager query the cancel state through the listener.
							@Override
                            public boolean getCancelFlag() {
                            return mCancelFlag;
                               }
                        }
				);
			}
		}
	}
	public void onSuccess()
	{
		
	}
	public void onFailure()
	{
		
	}

	private IconDownloader mDownloader;
	/**
	 * Set to this in the constructor; onGotIcon uses it to push new bitmaps into this dialog.
	 */
	protected SpecialOfferWindow last = null;
    /*
     * Shows a dialog offering a reward for installing an app; the download
     * button opens the offer's app URL.
     */
    public SpecialOfferWindow(OfferObj obj)
    {
		last = this;
		currObj = obj;
        shown = true;
        dialog = new Dialog(SDLActivity.mSingleton, R.style.MoreGamesTheme);

        dialog.setContentView(R.layout.special_offer_view);

		if ( mDownloader != null ) 
			mDownloader.cancel();
		mDownloader = new IconDownloader();
		ArrayList<String> icons = new ArrayList<String>();
		// Only the single offer icon is downloaded.
		icons.add(currObj.iconURL);
		mDownloader.go(icons);
		
        
        TextView textTitle = (TextView) dialog.findViewById(R.id.offerTitle);
        textTitle.setText(currObj.windowTitle);

        TextView textTerms = (TextView) dialog.findViewById(R.id.textAppTerms);
        textTerms.setText(currObj.terms);
        
        TextView textName = (TextView) dialog.findViewById(R.id.textAppName);
        textName.setText(currObj.name);

        TextView textAppCost = (TextView) dialog.findViewById(R.id.textAppCost);
        textAppCost.setText("Cost: " + currObj.cost);

        TextView textAppAward = (TextView) dialog.findViewById(R.id.textAppAward);
        textAppAward.setText("Reward: " + currObj.amount + " CountryBucks");
        
        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        
        Button downloadButton = (Button) dialog.findViewById(R.id.button_download);
        downloadButton.setText(currObj.buttonText);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Opens the offer's appURL with ACTION_VIEW, then cancels the dialog so shown is
            	// reset.
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currObj.appURL));
            	SDLActivity.mSingleton.startActivity(intent);
                dialog.cancel();
            }
        });

        // Both the dismiss and cancel paths reset shown, so the flag clears however the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shown = false;
            }
        });

        dialog.show();
    }

    /**
     * Shows the cached bitmap when its soft reference still holds one; drops the entry and hides
     * the view when it was reclaimed; and hides the view when no entry exists yet.
     */
    public void notifyDataSetChanged()
    {
    	ImageView icon = (ImageView) dialog.findViewById(R.id.imageGame);
        SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(currObj.iconURL);
        if (imageSoftRef != null)
		{
        	Bitmap image = imageSoftRef.get();
        	if ( image != null)
        	{
        		icon.setImageBitmap(image);
            	icon.setVisibility(View.VISIBLE);
        	}            		
        	else
        	{
        		// Removing the cleared entry makes downloadIcons treat this URL as uncached on a
        		// later pass.
        		imageSoftCache.remove(currObj.iconURL);
        		icon.setVisibility(View.INVISIBLE);
        	}
		}
        else
        	icon.setVisibility(View.INVISIBLE);    	
    }
    
}
