/*
 * Mutable data bag describing content to share: link, text, thumbnail bitmap and image URL.
 */
package club.cynotor.open;

import club.cynotor.base.image.BitmapRef;

public class ShareContent{
    public String targetUrl;
    public String title;
    public String summary;
    public BitmapRef image;
    public String imageUrl;
}
