/*
 * A serializable image folder holding its cover, images, name and path. Two folders are equal when
 * both path and name match, ignoring case.
 */
package club.cynotor.imagepicker.model;

import club.cynotor.app.core.content.model.ImageItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageFolder implements Serializable{
    public ImageItem cover;
    public ArrayList<ImageItem> images;
    public String name;
    public String path;

    @Override
    public boolean equals(Object o) {
        try{
            ImageFolder other = (ImageFolder) o;
            return this.path.equalsIgnoreCase(other.path) && this.name.equalsIgnoreCase(other.name);
        }catch(ClassCastException e){
            e.printStackTrace();
        }

        // For an object that is not an ImageFolder, equality falls back to identity.
        return super.equals(o);
    }
}
