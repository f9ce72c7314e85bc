/*
 * Wraps the feed response; the tweets are carried in its objects list.
 */
package hr.meldevo.kadcekisa.android.widget.api;

import java.util.List;

public class TweetsResponse {

    public List<Tweet> objects;
}
