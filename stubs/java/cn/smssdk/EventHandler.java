// Stand-in for the Mob SMSSDK (not served by any registry): the handler the app subclasses.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
