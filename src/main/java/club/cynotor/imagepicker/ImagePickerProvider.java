/*
 * Gives the image picker its own FileProvider subclass with no added behaviour.
 */
package club.cynotor.imagepicker;

public class ImagePickerProvider extends android.support.v4.content.FileProvider {
}
