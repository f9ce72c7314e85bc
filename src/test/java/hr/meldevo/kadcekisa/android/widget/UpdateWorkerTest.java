package hr.meldevo.kadcekisa.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;

import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.Launcher.class)
public class UpdateWorkerTest {
  private final HomeScreen home = new HomeScreen();
  private final MockWebServer feed = new MockWebServer();
  private final Date now = new Date();

  @Before
  public void placeWidgetAgainstFeed() throws Exception {
    feed.start();
    System.setProperty("kadcekisa.api.url", feed.url("/api/v1/").toString());
    home.place();
    home.tap("widget_initial_layout");
    home.later(3);
  }

  @After
  public void stopFeed() throws Exception {
    System.clearProperty("kadcekisa.api.url");
    feed.shutdown();
  }

  private MockResponse status(String id, String text) {
    SimpleDateFormat utc = new SimpleDateFormat(KadCeKisa.KCK_API_TIMESTAMP_FORMAT, Locale.US);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    return new MockResponse().setBody("{\"objects\":[{\"id\":\"" + id + "\",\"text\":\"" + text
      + "\",\"date\":\"" + utc.format(now) + "\"},{\"id\":\"1\",\"text\":\"old\",\"date\":\"2020-01-01T00:00:00\"}]}");
  }

  private void refresh() {
    home.tap(home.view("widgetlayout") != null ? "widgetlayout" : "widget_single_message_layout");
    home.tap("option_widget_refresh");
    home.later(1);
  }

  @Test
  public void refreshShowsOngoingMessageThenNewStatusAndNotifies() throws Exception {
    feed.enqueue(status("7", "Kiša &amp; vjetar od 15h #kadcekisa"));
    home.tap("widget_single_message_layout");
    home.tap("option_widget_refresh");
    assertEquals(Collections.singletonList("Osvježavanje u tijeku…"), home.texts());
    assertNull(home.dot());

    home.later(1);
    assertEquals("/api/v1/twitter-feed/?format=json", feed.takeRequest().getPath());
    String time = new SimpleDateFormat("HH:mm", Locale.US).format(now);
    assertEquals(Collections.singletonList("[" + time + "] Kiša & vjetar od 15h "), home.texts());
    assertEquals("green", home.dot());

    assertEquals(1, home.notifications().size());
    Notification notification = home.notifications().get(0);
    assertEquals(KadCeKisa.CHANNEL_ID, notification.getChannelId());
    assertEquals("Novi status prognoze", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Kiša & vjetar od 15h #kadcekisa", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Kiša & vjetar od 15h #kadcekisa", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals("Pogledaj na webu", notification.actions[0].title.toString());
    assertEquals(Uri.parse("https://forecast.example/"),
      shadowOf(notification.contentIntent).getSavedIntent().getData());
  }

  @Test
  public void failedUpdatesTurnTheDotRedAndARepeatedStatusNotifiesNobody() throws Exception {
    feed.enqueue(new MockResponse().setResponseCode(500));
    refresh();
    assertEquals(Collections.singletonList("Osvježavanje nije uspjelo"), home.texts());
    assertEquals("red", home.dot());

    feed.enqueue(status("7", "Sunčano"));
    refresh();
    assertEquals("green", home.dot());
    Notification first = home.notifications().get(0);

    feed.enqueue(new MockResponse().setBody("{\"objects\":[]}"));
    refresh();
    assertEquals("red", home.dot());

    feed.enqueue(status("7", "Sunčano"));
    refresh();
    assertEquals("green", home.dot());
    assertEquals(1, home.notifications().size());
    assertSame(first, home.notifications().get(0));

    feed.enqueue(new MockResponse().setBody("{\"objects\":[{\"id\":\"8\",\"text\":\"Oblačno\"}]}"));
    refresh();
    assertEquals("red", home.dot());
    assertTrue(home.texts().get(0).endsWith("] Sunčano"));

    feed.enqueue(new MockResponse().setBody("{\"objects\":[{\"id\":\"9\",\"date\":\"2026-12-12T05:55:00\"}]}"));
    refresh();
    assertEquals("red", home.dot());
  }

  @Test
  public void noNotificationWhenTurnedOffInSettings() throws Exception {
    home.tap("widget_single_message_layout");
    home.tap("option_settings");
    PreferenceScreen screen = home.openSettings(shadowOf(home.context).getNextStartedActivity());
    ((TwoStatePreference) screen.getPreference(0)).setChecked(false);
    home.settle();

    feed.enqueue(status("7", "Sunčano"));
    refresh();
    assertEquals("green", home.dot());
    assertTrue(home.notifications().isEmpty());
  }
}
