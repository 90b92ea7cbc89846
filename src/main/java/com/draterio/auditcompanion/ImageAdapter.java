/*
 * Provides the images for a Gallery as a list of bitmaps that the constructor builds from two
 * sources. The first source is local media files for a uuid, which are decoded at reduced size.
 * The second is the stored thumbnail bytes of a media library's items. A parallel map from list
 * position to GalleryObject records where each image came from: a local path, or a cloud item id.
 * Callers use getGalleryObject to find an image's source, and getView wraps the bitmap at a
 * position in a new fixed-size ImageView.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.draterio.auditcompanion.storage.LocalMediaReference;
import com.draterio.auditcompanion.storage.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
  private static final String TAG = ImageAdapter.class.getSimpleName();

  Bitmap imgFromCamera;
  Bitmap imgFromGallery;
  Bitmap thumbnailBitMap;
  private Context galleryContext;


  private List<Bitmap> imgBitmaps;
  /**
   * Keys are positions in imgBitmaps. A bitmap added through addPic(Bitmap) gets no entry, so
   * getGalleryObject returns null for it.
   */
  private HashMap<Integer, GalleryObject> galleryObjects;
  private int index;
  int defaultItemBackground;

  public enum Type {
    TYPE_LOCAL_IMAGE_PATH, TYPE_IMAGE_FROM_CLOUD
  }

  public class GalleryObject {
    private Type type;
    private String path;
    private long itemId;

    GalleryObject(Type type, String path, long itemId) {
      setType(type);
      setPath(path);
      setItemId(itemId);
    }

    public Type getType() {
      return type;
    }

    public void setType(Type type) {
      this.type = type;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public long getItemId() {
      return itemId;
    }

    public void setItemId(long itemId) {
      this.itemId = itemId;
    }
  }

  public ImageAdapter(Context c, String auditId, String uuid, String mediaLibraryId, Boolean editMode) {
    galleryContext = c;

    imgBitmaps = new ArrayList<Bitmap>();
    galleryObjects = new HashMap<Integer, ImageAdapter.GalleryObject>();


    if (uuid != null ) {
      List<LocalMediaReference> localMediaReferenceItems = LocalMediaReference.getAllAsListForUuid(c, uuid);

      for (LocalMediaReference lmr : localMediaReferenceItems) {
        // Target dimensions of the decoded image
        int targetHeight = 400;
        int targetWidth = 600;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight and allocates no pixels. This lets
        // the scale factor be chosen before the real decode.
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(lmr.getLocalMediaPath(), bmpOptions);

        // Determine how much to scale down the image
        int currHeight = bmpOptions.outHeight;
        int currWidth = bmpOptions.outWidth;
        int sampleSize = 1;

        // The scale factor stays 1 when the image fits within 600x400. For a 1200x900 image, the
        // width is the larger side, so sampleSize becomes round(900/400) = round(2.25) = 2. For
        // 4000x3000 it becomes round(7.5) = 8. Android applies inSampleSize as a power of two,
        // rounding down.
        if (currHeight > targetHeight || currWidth > targetWidth) {
          if (currWidth > currHeight)
            sampleSize = Math.round((float) currHeight / (float) targetHeight);
          else
            sampleSize = Math.round((float) currWidth / (float) targetWidth);
        }

        // Decode the image file into a scaled down Bitmap
        bmpOptions.inSampleSize = sampleSize;
        bmpOptions.inJustDecodeBounds = false;

        Bitmap pic = BitmapFactory.decodeFile(lmr.getLocalMediaPath(), bmpOptions);

        if (!imgBitmaps.contains(pic)) {
          imgBitmaps.add(pic);
          // indexOf on the bitmap just added gives its position in the list. That position becomes
          // the key for the record describing its source.
          index = imgBitmaps.indexOf(pic);
          galleryObjects.put(index, new GalleryObject(Type.TYPE_LOCAL_IMAGE_PATH, lmr.getLocalMediaPath(), 0));
        }
      }
    }

    if (auditId != null && mediaLibraryId != null) {
      List<MediaItem> mediaItems = MediaItem.getThumbsAsListById(c, mediaLibraryId);

      for (MediaItem mi : mediaItems) {
        byte[] thumbnailByteArray = mi.getThumbnail();
        if (thumbnailByteArray != null) {
          thumbnailBitMap = BitmapFactory.decodeByteArray(thumbnailByteArray, 0, thumbnailByteArray .length);
          if (thumbnailBitMap != null) {
            imgBitmaps.add(thumbnailBitMap);
            index = imgBitmaps.indexOf(thumbnailBitMap);
            // Cloud thumbnails are recorded with an empty path and their media item id. Local
            // images, by contrast, carry their path and an id of 0.
            galleryObjects.put(index, new GalleryObject(Type.TYPE_IMAGE_FROM_CLOUD, "", mi.getItemId()));
          }
        }
      }
    }

    TypedArray attr = galleryContext.obtainStyledAttributes(R.styleable.PicGallery);
    // Falls back to 0 when the theme does not define the attribute. The TypedArray must be
    // recycled after it is read.
    defaultItemBackground = attr.getResourceId(R.styleable.PicGallery_android_galleryItemBackground, 0);
    attr.recycle();
  }

  @Override
  public int getCount() {
    return imgBitmaps.size();
  }

  @Override
  public Object getItem(int position) {
    // Both getItem and getItemId return the position itself, not the bitmap. A click handler
    // therefore receives the index to use with getPic or getGalleryObject.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public GalleryObject getGalleryObject(int position) {
    return galleryObjects.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A new ImageView is created on every call and convertView is never reused. The 200x133 size
    // keeps the 3:2 ratio of the 600x400 decode target.
    ImageView imageView = new ImageView(galleryContext);
    imageView.setImageBitmap(imgBitmaps.get(position));
    imageView.setLayoutParams(new Gallery.LayoutParams(200, 133));
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setBackgroundResource(defaultItemBackground);
    return imageView;
  }

  public void addPic(Bitmap newPic) {
    imgBitmaps.add(newPic);
  }

  public void addPic(Bitmap newPic, String localMediaPath) {
    imgBitmaps.add(newPic);
    // The map key comes from indexOf, matching how the constructor keys local images.
    galleryObjects.put(imgBitmaps.indexOf(newPic), new GalleryObject(Type.TYPE_LOCAL_IMAGE_PATH, localMediaPath, 0));
  }

  public Bitmap getPic(int posn) {
    return imgBitmaps.get(posn);
  }
}
