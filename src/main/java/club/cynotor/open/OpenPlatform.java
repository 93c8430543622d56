/*
 * Empty common base type for the QQ and WeChat session classes.
 */
package club.cynotor.open;

public abstract class OpenPlatform {
}
