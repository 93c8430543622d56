/*
 * Subclasses the library WeChat entry activity unchanged, placing it in this app's wxapi package.
 */
package club.cynotor.app.wxapi;

public class WXEntryActivity extends club.cynotor.open_wechat.WXEntryActivity{

}
