/*
 * Runs the app's main screen: the activity starts the location, server-ping, shout-fetching and
 * notification services and hosts one fragment that turns their broadcasts into on-screen state.
 * The fragment registers nine broadcast receivers in onResume and unregisters them in onPause. The
 * server-state receiver copies artifact and moderation flags into static Tardis setters, and the
 * button listeners and dialogs read them back from there. The artifact dialogs count interstitial
 * ad views in default shared preferences and start ArtifactEarningService once a per-artifact
 * threshold is reached. The activity menu opens dialogs for reply history, about, rules, donation
 * and user status, and also leads to settings and exit. Both classes share state through three
 * static fields: settings, set when the fragment view is built, and two progress dialogs that one
 * side shows and a receiver closes.
 */
package com.mironia.ss.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.domain.NotificationScheme;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.domain.UserStatus;
import com.mironia.ss.app.listener.BanButtonOnClickListener;
import com.mironia.ss.app.listener.EchoRecordOnTouchListener;
import com.mironia.ss.app.listener.HelpOnClickListener;
import com.mironia.ss.app.listener.QuantumReplyOnClickListener;
import com.mironia.ss.app.listener.RemoveOnClickListener;
import com.mironia.ss.app.listener.TardisButtonOnClickListener;
import com.mironia.ss.app.receiver.ArtifactEarningBroadcastReceiver;
import com.mironia.ss.app.receiver.HelpSendingReceiver;
import com.mironia.ss.app.receiver.SilenceCheckerBroadcastReceiver;
import com.mironia.ss.app.service.AccelerometerService;
import com.mironia.ss.app.service.ArtifactEarningService;
import com.mironia.ss.app.service.ArtifactUsageService;
import com.mironia.ss.app.service.LocationService;
import com.mironia.ss.app.service.NotificationService;
import com.mironia.ss.app.service.ReplyFetchingService;
import com.mironia.ss.app.service.RestInteractionService;
import com.mironia.ss.app.service.ShoutFetchingService;
import com.mironia.ss.app.service.ShoutSendingService;
import com.mironia.ss.app.service.SilenceCheckingService;
import com.mironia.ss.app.service.UserStatusService;
import com.mironia.ss.app.utils.ArtifactUtil;
import com.mironia.ss.app.utils.HttpsWebViewClient;
import com.mironia.ss.app.utils.SpaceContinuum;
import com.mironia.ss.app.utils.Tardis;
import com.mironia.ss.app.utils.UniqueProvider;
import com.mironia.ss.app.view.AtrifactListAdapter;
import com.mironia.ss.app.view.ButtonHighlighterOnTouchListener;
import com.mironia.ss.app.view.EmptyOnClickListener;
import com.mironia.ss.app.view.HistoryListAdapter;
import com.mironia.ss.app.view.MainBackgroundSurface;
import com.mironia.ss.app.view.ShoutEditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Hosts PlaceholderFragment and owns the options menu; the fragment is a static nested class, so
 * the only outer state it can reach is the static fields below, while Android objects come through
 * getActivity().
 */
public class ShoutActivity extends ActionBarActivity {
  /**
   * Default shared preferences, assigned in PlaceholderFragment.onCreateView and read by the
   * artifact ad counters and the tardis dialog's signature prefill; it stays null until the
   * fragment view has been created once.
   */
  private static SharedPreferences settings;
  /**
   * Loading dialog shown by the fragment on every onResume and closed by
   * ServerStateBroadcastReceiver on the next server-state broadcast, whatever its result; the
   * artifact ad flows reuse this same instance as a spinner while an interstitial loads, so it
   * must already exist before any artifact is clicked.
   */
  private static ProgressDialog progressDialog;
  /**
   * Created only by the status menu item and closed by UserStatusBroadcastReceiver when the status
   * results broadcast arrives; the receiver checks it for null before closing.
   */
  private static ProgressDialog progressStatusDialog;

  /**
   * Stops the server-ping, notification and accelerometer services and the fetching loop before
   * the normal finish. The location service is left running here; the exit menu item sends it a
   * stop broadcast before calling this method.
   */
  @Override
  public void finish() {
    Intent serverPinger = new Intent(this, RestInteractionService.class);
    stopService(serverPinger);
    Intent notificationService = new Intent(this, NotificationService.class);
    stopService(notificationService);
    Intent accelService = new Intent(this, AccelerometerService.class);
    stopService(accelService);
    // The fetching service is halted through its static stopRepeatingTask method rather than with
    // stopService like the others, so its repeating work stops even though no stopService call is
    // made for it.
    ShoutFetchingService.stopRepeatingTask();
    super.finish();
  }

  /**
   * Creates the stored device identifier once, inflates the layout, adds the fragment on a fresh
   * start only, and starts four background services.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
    // The identifier is derived from ANDROID_ID through UniqueProvider and stored under the uuid
    // key only when that key is missing, so later launches keep the first value; commit writes
    // synchronously, so the key is on disk before the services below start and can read it.
    if (!sharedPref.contains("com.mironia.ss.app.uuid.key")) {
      final SharedPreferences.Editor editor = sharedPref.edit();
      String id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
      id = UniqueProvider.getUniquePsuedoID(id);
      editor.putString("com.mironia.ss.app.uuid.key", id);
      editor.commit();
    }

    setContentView(R.layout.activity_shout);
    // A non-null saved state means the fragment manager is restoring the existing fragment; adding
    // another here would put a second PlaceholderFragment into the same container.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
    }
    // These services start on every onCreate; for a service that is already running, startService
    // delivers another start command to the existing instance instead of creating a second one.
    Intent intent = new Intent(this, LocationService.class);
    startService(intent);
    Intent serverPinger = new Intent(this, RestInteractionService.class);
    startService(serverPinger);
    Intent shoutFetcher = new Intent(this, ShoutFetchingService.class);
    startService(shoutFetcher);
    Intent notificationService = new Intent(this, NotificationService.class);
    startService(notificationService);
  }

  /**
   * Loads the animation and accelerometer preferences (both default true) into Tardis and starts
   * the accelerometer service if enabled, then records one analytics screen view per start.
   */
  @Override
  protected void onStart() {
    super.onStart();
    boolean enableAnimation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enableAnimation", true);
    Tardis.setEnableAnimation(enableAnimation);
    boolean enableAccel = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enableAccelerometer", true);
    Tardis.setEnableAccelerometer(enableAccel);
    if (Tardis.isEnableAccelerometer()) {
      Intent accelService = new Intent(this, AccelerometerService.class);
      startService(accelService);
    }

    // A new tracker is built from the analytics XML configuration on each start. The screen name
    // is set only for this one hit and then cleared, so later hits sent through this tracker carry
    // no screen name.
    Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
    tracker.setScreenName("Shouts Main Screen");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
    tracker.setScreenName(null);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.shout, menu);
    return true;
  }

  /**
   * Handles menu items through a chain of separate if blocks. The history, about, rules and
   * donation branches only open dialogs and then fall through to the super call at the end, while
   * the status, settings and exit branches return true at once.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_reply_history) {
      // Reply history lives in its own preference file, where each value is a SpaceReply
      // serialized as a JSON string; getAll is cast to a string map on that basis.
      final SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("reply.history.preferences.full", Context.MODE_PRIVATE);
      final Map<String,String> savedReplies = (Map<String,String>) sharedPreferences.getAll();
      final ArrayList<SpaceReply> historyItems = new ArrayList<SpaceReply>();

      ObjectMapper objectMapper = new ObjectMapper();
      // Keys are sorted ascending in a TreeSet so entries load in key order, and both lists are
      // reversed afterwards to show the highest key first: keys a, b, c load as a, b, c and
      // display as c, b, a. keysToSave gets a key only when its value parsed, so it stays
      // index-aligned with historyItems.
      final SortedSet<String> keys = new TreeSet<String>(savedReplies.keySet());
      final List<String> keysToSave = new ArrayList<String>();
      for (String key : keys) {
        // A value that Jackson cannot parse is logged and skipped together with its key, so one
        // corrupt entry does not hide the rest of the history.
        try {
          historyItems.add(objectMapper.readValue(savedReplies.get(key), SpaceReply.class));
          keysToSave.add(key);
        } catch (IOException e) {
          Log.e("Main Activity",e.getMessage(), e);
        }
      }
      Collections.reverse(historyItems);
      Collections.reverse(keysToSave);
      // When nothing parsed, including an empty file, a toast is shown instead of an empty dialog.
      if (historyItems.isEmpty()) {
        Toast.makeText(this, R.string.empty_history, Toast.LENGTH_LONG).show();
      } else {
        final HistoryListAdapter historyListAdapter = new HistoryListAdapter(this, R.layout.list_item, historyItems, keysToSave);
        // The Clear button wipes every key in the history preference file with a synchronous
        // commit; AlertDialog buttons close the dialog after their listener runs, so the stale
        // list is not left on screen.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.action_reply_history).setNegativeButton(R.string.close,
          new EmptyOnClickListener()).setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
          }
        }).create();
        // The focused view serves only as the parent for layout parameters; with attachToRoot
        // false nothing is attached to it, and a null parent is accepted.
        View view = getLayoutInflater().inflate(R.layout.reply_history_layout, (ViewGroup) getCurrentFocus(), false);
        final ListView historyListView = (ListView) view.findViewById(R.id.historyListView);
        historyListView.setAdapter(historyListAdapter);
        // A long press opens the same reply popup as the fragment's showPopupReply, except that
        // the neutral button removes the entry from history instead of asking for help, and there
        // is no close countdown. Returning true consumes the press so no click follows.
        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter maps the list item id back to its SpaceReply; its sender id and text go
            // to the ban listener.
            SpaceReply spaceReply = historyListAdapter.byId(id);
            String reply = spaceReply.getReplyText();
            final String sender = spaceReply.getSenderId();
            View shout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.shout_item_layout, (ViewGroup) getCurrentFocus(), false);
            Button quantumReply = (Button) shout.findViewById(R.id.quantumReplyButton);
            // The quantum reply button is shown only when the Tardis flag is set;
            // ServerStateBroadcastReceiver writes that flag from the server's artifact value on
            // every server-state broadcast.
            if (Tardis.isEnableQuantumReply()) {
              quantumReply.setVisibility(Button.VISIBLE);
            } else {
              quantumReply.setVisibility(Button.GONE);
            }
            TextView textViewPopup = (TextView) shout.findViewById(R.id.shoutTextView);
            textViewPopup.setText(reply);
            textViewPopup.setGravity(Gravity.CENTER);
            textViewPopup.setTextColor(Color.BLACK);
            textViewPopup.setBackgroundColor(Color.WHITE);
            final AlertDialog banDialog = new AlertDialog.Builder(ShoutActivity.this)
                    .setTitle(getString(R.string.universeReplies))
                    .setView(shout)
                    .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
                    })
                    .setNeutralButton(getString(R.string.remove), new RemoveOnClickListener(historyListAdapter, spaceReply))
                    .setPositiveButton(getString(R.string.ban), new BanButtonOnClickListener(ShoutActivity.this, sender, reply)).show();
            // The listener is attached after show() because it needs the built dialog instance,
            // which the builder returns only from show(); the listener can then close the popup
            // itself.
            quantumReply.setOnClickListener(new QuantumReplyOnClickListener(spaceReply, ShoutActivity.this, banDialog));
            // Moderation is a long stored in the app's private preferences, with 0 when missing.
            // Values below 1 hide the Ban button. getButton returns the button only once the
            // dialog is shown, which is why this step comes after show().
            long moderation = getBaseContext().getSharedPreferences(getBaseContext().getString(R.string.prefs_key), Context.MODE_PRIVATE).getLong("com.mironia.ss.app.location.moderation", 0);
                banDialog.setCanceledOnTouchOutside(true);
            if (moderation < 1) {
              banDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(Button.GONE);
            }
            return true;
          }
        });
        alertDialog.setView(view);
        alertDialog.show();
      }
    }

    // Shows the about dialog with the installed versionName prefixed by "v.", for example 1.4
    // becomes v.1.4, and makes the links in the social text view clickable through
    // LinkMovementMethod.
    if (id == R.id.action_thanks) {
      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.action_thanks).setNegativeButton(R.string.close,
          new EmptyOnClickListener()).create();
      View view = getLayoutInflater().inflate(R.layout.thanks_layout, (ViewGroup) getCurrentFocus(), false);
      try {
        // Looking up the app's own package should succeed; if it fails, the error is logged and
        // the version text keeps its layout default.
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String version = pInfo.versionName;
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(new StringBuilder().append("v.").append(version).toString());
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("Main Activity", e.getMessage(), e);
      }
      ((TextView)view.findViewById(R.id.textView_social)).setMovementMethod(LinkMovementMethod.getInstance());

      alertDialog.setView(view);
      alertDialog.show();
    }
    // Rules are static layout content shown in a dialog with only a close button.
    if (id == R.id.action_rules) {
      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.action_rules).setNegativeButton(R.string.close,
          new EmptyOnClickListener()).create();
      View view = getLayoutInflater().inflate(R.layout.rules_layout, (ViewGroup) getCurrentFocus(), false);
      alertDialog.setView(view);
      alertDialog.show();
    }
    // The donation dialog holds two WebViews that load embedded payment buttons, plus one native
    // button that builds a donation URL and hands it to an external viewer.
    if (id == R.id.action_donate) {
      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.action_donate).setNegativeButton(R.string.close,
              new EmptyOnClickListener()).create();
      View view = getLayoutInflater().inflate(R.layout.support_project_layout, (ViewGroup) getCurrentFocus(), false);
      WebView wvWallet = (WebView) view.findViewById(R.id.webButtonView);
      WebView wvCard = (WebView) view.findViewById(R.id.webButtonView2);
      // One HttpsWebViewClient instance is shared by both WebViews, so page loads in either stay
      // inside the dialog under that client's rules.
      HttpsWebViewClient httpsWebViewClient = new HttpsWebViewClient();
      wvWallet.setWebViewClient(httpsWebViewClient);
      wvCard.setWebViewClient(httpsWebViewClient);
      wvWallet.loadUrl("https://money.yandex.ru/embed/small.xml?account=WALLET_ACCOUNT_ID&quickpay=small&yamoney-payment-type=on&button-text=06&button-size=m&button-color=orange&targets=%D0%9F%D0%BE%D0%B4%D0%B4%D0%B5%D1%80%D0%B6%D0%B0%D1%82%D1%8C+%D0%9A%D1%80%D0%B8%D0%BA%D0%B8+%D0%B2+%D0%9A%D0%BE%D1%81%D0%BC%D0%BE%D1%81&default-sum=500");
      wvCard.loadUrl("https://money.yandex.ru/embed/small.xml?account=WALLET_ACCOUNT_ID&quickpay=small&any-card-payment-type=on&button-text=06&button-size=m&button-color=orange&targets=%D0%9F%D0%BE%D0%B4%D0%B4%D0%B5%D1%80%D0%B6%D0%B0%D1%82%D1%8C+%D0%9A%D1%80%D0%B8%D0%BA%D0%B8+%D0%B2+%D0%9A%D0%BE%D1%81%D0%BC%D0%BE%D1%81&default-sum=500");
      // The item name is read once from resources when the dialog is built and captured by the
      // button listener below.
      final String mPaypalItemName = getResources().getString(R.string.donation_paypal_item);
      Button btPayPal = (Button) view.findViewById(R.id.donations__paypal_donate_button);
      // The anonymous listener carries two helper methods of its own: onClick delegates to
      // donatePayPalOnClick, which falls back to openDialog when no app can open the link.
      btPayPal.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          donatePayPalOnClick(v);
        }
        // Builds and shows a cancellable alert with an icon, title, message and a single neutral
        // button that dismisses it; it is used only for the no-browser case.
        void openDialog(int icon, int title, String message) {
          AlertDialog.Builder dialog = new AlertDialog.Builder(ShoutActivity.this);
          dialog.setIcon(icon);
          dialog.setTitle(title);
          dialog.setMessage(message);
          dialog.setCancelable(true);
          dialog.setNeutralButton(R.string.donations__button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          dialog.show();
        }

        // Builds the donation URL with Uri.Builder, which percent-encodes each query parameter,
        // then opens it with a VIEW intent. If no activity can handle the intent, the exception is
        // logged and an alert tells the user that no browser was found.
        public void donatePayPalOnClick(View view) {
          final Uri.Builder uriBuilder = new Uri.Builder();
          uriBuilder.scheme("https").authority("www.paypal.com").path("cgi-bin/webscr");
          uriBuilder.appendQueryParameter("cmd", "_donations");
          uriBuilder.appendQueryParameter("business", "donate@shouts.example");
          uriBuilder.appendQueryParameter("lc", "US");
          uriBuilder.appendQueryParameter("item_name", mPaypalItemName);
          uriBuilder.appendQueryParameter("no_note", "1");
          uriBuilder.appendQueryParameter("no_shipping", "1");
          uriBuilder.appendQueryParameter("currency_code", "USD");
          final Uri payPalUri = uriBuilder.build();
          try {
            Intent viewIntent = new Intent("android.intent.action.VIEW", payPalUri);
            // The intent is started from the application context, which is not an activity, so
            // Android requires FLAG_ACTIVITY_NEW_TASK for this launch.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(viewIntent);
          } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.e("Donations Fragment", e.getMessage(), e);
            openDialog(android.R.drawable.ic_dialog_alert, R.string.donations__alert_dialog_title, getApplicationContext().getString(R.string.donations__alert_dialog_no_browser));
          }
        }
      });
      alertDialog.setView(view);
      alertDialog.show();
    }
    // Shows a cancellable progress dialog and starts UserStatusService;
    // UserStatusBroadcastReceiver closes the dialog and shows the status once the results
    // broadcast arrives, but only while the fragment is resumed and the receiver is registered.
    if (id == R.id.action_status) {
      progressStatusDialog = ProgressDialog.show(this,
          "",
          getString(R.string.shoutSending), false, true);
      Intent userStatusService = new Intent(this, UserStatusService.class);
      startService(userStatusService);
      return true;
    }
    // Opens the settings screen; the changed preferences take effect when this activity's onResume
    // reloads them on return.
    if (id == R.id.action_settings) {
      Intent intent = new Intent(getBaseContext(), SettingsActivitySettings.class);
      startActivity(intent);
      return true;
    }
    // Exit first broadcasts stop actions for the accelerometer and location listeners, then
    // finish() stops the other services and the fetching loop.
    if (id == R.id.action_exit) {
      Intent intent = new Intent("com.mironia.ss.app.accel.stop");
      sendBroadcast(intent);
      intent = new Intent("location.service.location.stop");
      sendBroadcast(intent);
      this.finish();
      return true;
    }
    if(id == R.id.action_settings){
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Reloads every display preference into Tardis on each resume, so changes made in settings apply
   * as soon as the user returns. The notification scheme is stored as JSON and parsed here.
   */
  @Override
  protected void onResume() {
    boolean enableAnimation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enableAnimation", true);
    boolean enableAccelerometer = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enableAccelerometer", true);
    boolean enableZoom= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enableZoom", true);
    String customBgr = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_customBackground", "none");
    boolean enableCloseDelay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_closeDelay", true);
    String notificationString = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_notificationScheme", "");
    NotificationScheme notificationScheme = new NotificationScheme();
    // An empty string means no scheme was saved. A parse failure prints the stack trace and keeps
    // the default NotificationScheme built above, so Tardis receives a scheme object in both
    // cases.
    if (notificationString.length() > 0 ) {
      ObjectMapper objectMapper = new ObjectMapper();
      try {
        notificationScheme = objectMapper.readValue(notificationString, NotificationScheme.class);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Tardis.setEnableAnimation(enableAnimation);
    Tardis.setEnableAccelerometer(enableAccelerometer);
    Tardis.setEnableZoom(enableZoom);
    Tardis.setCustomBackgroundUrl(customBgr);
    Tardis.setEnableCloseDelay(enableCloseDelay);
    Tardis.setNotificationScheme(notificationScheme);
    // When the accelerometer is turned off, the Tardis offsets are zeroed so no stale tilt value
    // remains, the service is stopped, and a stop broadcast also reaches any listener registered
    // through that action.
    if (Tardis.isEnableAccelerometer()) {
      Intent accelService = new Intent(this, AccelerometerService.class);
      startService(accelService);
    } else {
      Tardis.setOffsetx(0);
      Tardis.setOffsety(0);
      Intent accelService = new Intent(this, AccelerometerService.class);
      stopService(accelService);
      Intent intent = new Intent("com.mironia.ss.app.accel.stop");
      sendBroadcast(intent);
    }
    super.onResume();
  }

  /**
   * Static nested fragment so the fragment manager can recreate it without an outer activity
   * instance; it reaches the activity through getActivity() and shares the outer static fields.
   */
  public static class PlaceholderFragment extends Fragment {
    private static final String VIEW_LIST = "com.mironia.ss.app.ShoutItemViews";
    /**
     * Each receiver is registered in onResume with a single action filter and unregistered in
     * onPause; the field-initialized ones are built with the fragment and reused across pause and
     * resume cycles.
     */
    private BroadcastReceiver receiver = new ShoutActivity.PlaceholderFragment.SendingBroadcastReceiver();
    /**
     * serverStateReceiver, fetchingMessageReceiver and replyMessageReceiver are assigned at the
     * end of onCreateView, so onCreateView must run before onResume registers them.
     */
    private BroadcastReceiver serverStateReceiver;
    private BroadcastReceiver silenceCheckerReceiver = new SilenceCheckerBroadcastReceiver();
    private BroadcastReceiver helpSendingReceiver = new HelpSendingReceiver();
    private BroadcastReceiver fetchingMessageReceiver;
    private BroadcastReceiver replyMessageReceiver;
    private BroadcastReceiver replyReceiver = new ShoutActivity.PlaceholderFragment.ReplyBroadcastReceiver();
    private BroadcastReceiver userStatusReceiver = new ShoutActivity.PlaceholderFragment.UserStatusBroadcastReceiver();
    private BroadcastReceiver artifactEarningReceiver = new ArtifactEarningBroadcastReceiver();
    private ImageButton shoutButton;
    private ImageButton jediButton;
    private ImageButton tardisButton;
    private ImageButton echoButton;
    private View patience;
    /**
     * Decoded once in onCreateView; the server-state receiver swaps the disabled and enabled
     * images on the shout button without decoding again.
     */
    private Bitmap shoutIcon;
    private Bitmap shoutBtnDisabled;
    private Bitmap shoutBtnEnabled;
    private TextView connectionTextView;
    private View shoutholder;
    /**
     * Set by sendShout while a shout is being sent and dismissed by SendingBroadcastReceiver when
     * the sending result arrives; it is null until the first shout.
     */
    ProgressDialog shoutDialog;
    private AdView adView;
    /**
     * Draws the fetched shouts; FetchingMessageBroadcastReceiver replaces its list on each
     * successful fetch.
     */
    private MainBackgroundSurface mainBackgroundSurface;
    public PlaceholderFragment() {
    }

    /**
     * Releases the banner AdView built in onCreateView before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
      adView.destroy();
      super.onDestroy();
    }

    /**
     * Inflates the screen, caches the views the receivers update, builds the banner ad in code,
     * keeps the shout area sized above the banner, and wires the shout, tardis, echo and artifact
     * buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_shout, container, false);

      final View spaceHolder = rootView.findViewById(R.id.shoutPlaceHolder);
      final View adHolder = rootView.findViewById(R.id.adHolder);
      final View workplace = rootView.findViewById(R.id.workplace);
      // Assigns the outer static settings field; the artifact counters and the tardis dialog read
      // it, so they depend on this view having been created.
      settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

      shoutBtnDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.icon_shout);
      shoutBtnEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.icon_shout_enabled);
      connectionTextView = (TextView) rootView.findViewById(R.id.upcap);
      shoutButton = (ImageButton) rootView.findViewById(R.id.shoutButton);
      jediButton = (ImageButton) rootView.findViewById(R.id.jediButton);
      tardisButton = (ImageButton)rootView.findViewById(R.id.tardisButton);
      echoButton = (ImageButton)rootView.findViewById(R.id.echoButton);
      shoutholder = rootView.findViewById(R.id.shoutPlaceHolder);
      patience = rootView.findViewById(R.id.sendingStatus);
      shoutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.shout_icon);
      mainBackgroundSurface = (MainBackgroundSurface) rootView.findViewById(R.id.backgroindSurface);
      // The banner is created in code with the banner ad unit id from resources and added to the
      // ad holder below with full width and wrap-content height.
      adView = new AdView(getActivity());
      adView.setAdUnitId(getString(R.string.ad_publisher));
      adView.setAdSize(AdSize.BANNER);
      LinearLayout.LayoutParams adViewParams = new LinearLayout
          .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      AdRequest request = new AdRequest.Builder()
          .build();
      adView.loadAd(request);
      container.setPadding(0, 0, 0, 0);
      // Recomputes the shout placeholder height on every global layout pass, because the listener
      // is never removed: the workplace's measured height minus the banner height in pixels.
      // Example: a workplace of 1800 px with a 50 dp banner at density 3 (150 px) gives a 1650 px
      // placeholder.
      workplace.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spaceHolder.getLayoutParams();
          layoutParams.height = workplace.getMeasuredHeight() - AdSize.BANNER.getHeightInPixels(getActivity());
          spaceHolder.setLayoutParams(layoutParams);
          spaceHolder.invalidate();
        }
      });
      ((LinearLayout) adHolder).addView(adView, adViewParams);
      // The highlighter touch listener handles the pressed look, while the click listener opens
      // the shout dialog; the same pattern is used for the other three buttons.
      shoutButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(shoutButton));
      shoutButton.setOnClickListener(new ShoutButtonOnClickListener());
      tardisButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(tardisButton));
      // Opens the tardis dialog: three seek bars for hours, minutes and seconds, a count bar shown
      // only when the ultrasonic screwdriver flag is set, and a text field limited to 144
      // characters and prefilled with the signature. TardisButtonOnClickListener reads all of them
      // and receives the dialog.
      tardisButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.artifact_tardis).setNegativeButton(R.string.close,
                  new EmptyOnClickListener()).create();
          View view = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.tardis_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);

          final SeekBar hoursBar = (SeekBar) view.findViewById(R.id.seekBarHours);
          final TextView hoursTextView = (TextView) view.findViewById(R.id.textView2);
          hoursBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Each change rebuilds the label from the string resource, replacing every # with
              // the current progress, so the label keeps working after its first # has been
              // replaced.
              hoursTextView.setText(PlaceholderFragment.this.getString(R.string.hours).replace("#", String.valueOf(progress)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

          final SeekBar minutesBar = (SeekBar) view.findViewById(R.id.seekBarMinutes);
          final TextView minutesTextView = (TextView) view.findViewById(R.id.textView3);
          minutesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              minutesTextView.setText(PlaceholderFragment.this.getString(R.string.minutes).replace("#", String.valueOf(progress)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

          final SeekBar secondsBar = (SeekBar) view.findViewById(R.id.seekBarSeconds);
          final TextView secondsTextView = (TextView) view.findViewById(R.id.textView4);
          secondsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              secondsTextView.setText(PlaceholderFragment.this.getString(R.string.seconds).replace("#", String.valueOf(progress)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

          final SeekBar countBar = (SeekBar) view.findViewById(R.id.seekBarCount);
          // The count starts at 1 before its listener is attached, so this call updates no label;
          // validateSeekBars below pushes any drop below 1 back to 1. That inner setProgress fires
          // onProgressChanged once more with 1, which passes the check, so the recursion stops
          // after one extra call.
          countBar.setProgress(1);
          if (Tardis.isUssEnabled()) {
            countBar.setVisibility(SeekBar.VISIBLE);
          } else {
            countBar.setVisibility(SeekBar.GONE);
          }
          final TextView countTextView = (TextView) view.findViewById(R.id.textView5);
          countBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              countTextView.setText(PlaceholderFragment.this.getString(R.string.shout_count).replace("#", String.valueOf(progress)));
              validateSeekBars();
            }

            private void validateSeekBars() {
              if (countBar.getProgress() < 1) {
                countBar.setProgress(1);
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
          }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

          // The starting labels come from the layout text, with # replaced by each bar's current
          // progress, because the listeners only fire on later changes; afterwards the listeners
          // use the resource templates, since the layout text no longer contains #.
          hoursTextView.setText(hoursTextView.getText().toString().replace("#", String.valueOf(hoursBar.getProgress())));
          minutesTextView.setText(minutesTextView.getText().toString().replace("#", String.valueOf(minutesBar.getProgress())));
          secondsTextView.setText(secondsTextView.getText().toString().replace("#", String.valueOf(secondsBar.getProgress())));
          countTextView.setText(countTextView.getText().toString().replace("#", String.valueOf(countBar.getProgress())));
          if (Tardis.isUssEnabled()) {
            countTextView.setVisibility(TextView.VISIBLE);
          } else {
            countTextView.setVisibility(TextView.GONE);
          }
          ShoutEditText shoutEditText = (ShoutEditText) view.findViewById(R.id.tardisShoutText);
          shoutEditText.setText(settings.getString("pref_signature", ""));
          InputFilter[] filterArray = new InputFilter[1];
          // Same 144-character limit as the main shout dialog.
          filterArray[0] = new InputFilter.LengthFilter(144);
          shoutEditText.setFilters(filterArray);
          Button tardisShoutButton = (Button) view.findViewById(R.id.tardisShoutButton);
          tardisShoutButton.setOnClickListener(new TardisButtonOnClickListener(hoursBar, minutesBar, secondsBar, countBar, shoutEditText, alertDialog));
          alertDialog.setView(view);
          // Touching outside does not close the dialog, so it closes only through the close button
          // or the tardis send button, whose listener holds the dialog.
          alertDialog.setCanceledOnTouchOutside(false);
          if(!alertDialog.isShowing()) {
            alertDialog.show();
          }
        }
      });
      echoButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(echoButton));
      // Opens the orbital echo dialog; EchoRecordOnTouchListener receives both the record button
      // and the dialog, so recording is driven by touch events and the listener can close the
      // dialog.
      echoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.artifact_orbital_echo).setNegativeButton(R.string.close,
                  new EmptyOnClickListener()).create();
          View view = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.echo_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
          Button echoRecordButton = (Button) view.findViewById(R.id.recordEchoButton);
          echoRecordButton.setOnTouchListener(new EchoRecordOnTouchListener(echoRecordButton, alertDialog));
          alertDialog.setView(view);
          alertDialog.setCanceledOnTouchOutside(false);
          if(!alertDialog.isShowing()) {
            alertDialog.show();
          }
        }
      });
      jediButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(jediButton));
      // Opens the artifact list. A long press shows an artifact's description as a toast; a click
      // starts the earning flow for that artifact, chosen by comparing the item id with each
      // artifact type.
      jediButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.artifacts).setNegativeButton(R.string.close,
                  new EmptyOnClickListener()).create();
          View view = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.artifacts_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
          ListView listView = (ListView) view.findViewById(R.id.artifactListView);
          // The adapter covers every Artifact value; the listeners compare the long id they
          // receive with Artifact.getType(), so the adapter's item ids are expected to equal
          // artifact types.
          AtrifactListAdapter artifactListAdapter = new AtrifactListAdapter(PlaceholderFragment.this.getActivity(), R.layout.artifact_list_item, Artifact.values());
          listView.setAdapter(artifactListAdapter);
          listView.invalidate();
          listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
              // getDescription returns a string resource name, which is resolved to an id through
              // getIdentifier in the app package before the toast reads its text.
              Toast.makeText(view.getContext(), view.getContext().getString(view.getContext().getResources().getIdentifier(Artifact.byType((int) id).getDescription(),
                  "string", view.getContext().getPackageName())), Toast.LENGTH_LONG).show();
              return true;
            }
          });
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Extra shout has no counter: one interstitial closed, or left through an ad click,
              // starts ArtifactEarningService with this type and a count of 1. The shared
              // progressDialog covers the load and is dismissed on load or on failure.
              if (id == Artifact.EXTRA_SHOUT.getType()) {
                final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(getActivity());
                interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                progressDialog.show();
                interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                  @Override
                  public void onAdClosed() {
                    // Ad callbacks can arrive after the fragment has detached, when getActivity()
                    // returns null and no context is available to start the service; the grant is
                    // skipped in that case.
                    if (PlaceholderFragment.this.getActivity() != null) {
                      Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                      intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.EXTRA_SHOUT.getType());
                      intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                      PlaceholderFragment.this.getActivity().startService(intent);
                    }
                  }
                  @Override
                  public void onAdFailedToLoad(int errorCode) {
                    Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                  }
                  @Override
                  public void onAdLeftApplication() {
                    if (PlaceholderFragment.this.getActivity() != null) {
                      Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                      intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.EXTRA_SHOUT.getType());
                      intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                      PlaceholderFragment.this.getActivity().startService(intent);
                    }
                  }
                  @Override
                  public void onAdOpened() {
                    Toast.makeText(getActivity(), getString(R.string.close_ad_to_earn), Toast.LENGTH_LONG).show();
                  }
                  @Override
                  public void onAdLoaded() {
                    progressDialog.dismiss();
                    interstitial.show();
                  }
                });
              }
              // Quantum reply is earned over several ads: the dialog shows the stored click count
              // against ULTIMATE_REPLY_COUNT, and each watch button press loads and shows one
              // interstitial.
              if (id == Artifact.QUANTUM_REPLY.getType()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.earn_ultimate_reply).setNegativeButton(R.string.close,
                        new EmptyOnClickListener()).create();
                alertDialog.setCanceledOnTouchOutside(false);
                View ultimateReply = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.earn_artifact_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
                TextView earnNumTextView = (TextView) ultimateReply.findViewById(R.id.earnNumArtifactText);
                earnNumTextView.setText(earnNumTextView.getText().toString().replace("#",String.valueOf(SpaceContinuum.ULTIMATE_REPLY_COUNT)));
                // The bar's maximum is the threshold and its starting value is the persisted
                // count, so progress survives closing and reopening the dialog.
                final ProgressBar progressBar = (ProgressBar) ultimateReply.findViewById(R.id.artifactEarningProgressBar);
                progressBar.setMax(SpaceContinuum.ULTIMATE_REPLY_COUNT);
                progressBar.setProgress(settings.getInt("com.mironia.ss.app.ultimate.reply.clicks", 0));
                Button adWatchButton = (Button) ultimateReply.findViewById(R.id.adWatchButton);
                adWatchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final com.google.android.gms.ads.InterstitialAd interstitial = new  com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    progressDialog.show();
                    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                      @Override
                      public void onAdClosed() {
                        updateUltimateClick();
                      }
                      @Override
                      public void onAdFailedToLoad(int errorCode) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                      }
                      @Override
                      public void onAdLeftApplication() {
                        updateUltimateClick();
                      }
                      @Override
                      public void onAdOpened() {
                        Toast.makeText(getActivity(), getString(R.string.close_ad_to_earn), Toast.LENGTH_LONG).show();
                      }
                      @Override
                      public void onAdLoaded() {
                        progressDialog.dismiss();
                        interstitial.show();
                      }
                      // Reads the stored count, adds one and saves it while it is below the
                      // threshold. At the threshold the count resets to 0, the dialog closes and
                      // one artifact is granted. For a threshold T, a stored T-2 becomes T-1 and
                      // is saved, while a stored T-1 becomes T, resets and grants.
                      private void updateUltimateClick() {
                        int clicks = settings.getInt("com.mironia.ss.app.ultimate.reply.clicks", 0);
                        clicks ++;
                        if (clicks < SpaceContinuum.ULTIMATE_REPLY_COUNT) {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.ultimate.reply.clicks", clicks);
                          editor.commit();
                          progressBar.setProgress(clicks);
                        } else {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.ultimate.reply.clicks", 0);
                          editor.commit();
                          progressBar.setProgress(0);
                          alertDialog.dismiss();
                          if (PlaceholderFragment.this.getActivity() != null) {
                            Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.QUANTUM_REPLY.getType());
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                            PlaceholderFragment.this.getActivity().startService(intent);
                          }
                        }
                      }
                    });
                  }
                });
                alertDialog.setView(ultimateReply);
                alertDialog.show();
              }
              // Same earning flow as quantum reply, with its own preference key and TARDIS_COUNT
              // as the threshold.
              if (id == Artifact.TARDIS.getType()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.earn_tardis).setNegativeButton(R.string.close,
                        new EmptyOnClickListener()).create();
                alertDialog.setCanceledOnTouchOutside(false);
                View tardisView = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.earn_artifact_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
                TextView earnNumTextView = (TextView) tardisView.findViewById(R.id.earnNumArtifactText);
                earnNumTextView.setText(earnNumTextView.getText().toString().replace("#", String.valueOf(SpaceContinuum.TARDIS_COUNT)));
                final ProgressBar progressBar = (ProgressBar) tardisView.findViewById(R.id.artifactEarningProgressBar);
                progressBar.setMax(SpaceContinuum.TARDIS_COUNT);
                progressBar.setProgress(settings.getInt("com.mironia.ss.app.tardis.clicks", 0));
                Button adWatchButton = (Button) tardisView.findViewById(R.id.adWatchButton);
                adWatchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    progressDialog.show();
                    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                      @Override
                      public void onAdClosed() {
                        updateTardisClick();
                      }
                      @Override
                      public void onAdFailedToLoad(int errorCode) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                      }
                      @Override
                      public void onAdLeftApplication() {
                        updateTardisClick();
                      }
                      @Override
                      public void onAdOpened() {
                        Toast.makeText(getActivity(), getString(R.string.close_ad_to_earn), Toast.LENGTH_LONG).show();
                      }
                      @Override
                      public void onAdLoaded() {
                        progressDialog.dismiss();
                        interstitial.show();
                      }
                      // Same increment, reset and grant rule as updateUltimateClick, applied to
                      // the tardis click key and TARDIS_COUNT.
                      private void updateTardisClick() {
                        int clicks = settings.getInt("com.mironia.ss.app.tardis.clicks", 0);
                        clicks ++;
                        if (clicks < SpaceContinuum.TARDIS_COUNT) {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.tardis.clicks", clicks);
                          editor.commit();
                          progressBar.setProgress(clicks);
                        } else {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.tardis.clicks", 0);
                          editor.commit();
                          progressBar.setProgress(0);
                          alertDialog.dismiss();
                          if (PlaceholderFragment.this.getActivity() != null) {
                            Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.TARDIS.getType());
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                            PlaceholderFragment.this.getActivity().startService(intent);
                          }
                        }
                      }
                    });
                  }
                });
                alertDialog.setView(tardisView);
                alertDialog.show();
              }
              // Same earning flow for the ultrasonic screwdriver, with its own key and USS_COUNT
              // as the threshold.
              if (id == Artifact.ULTRASONIC_SCREWDRIVER.getType()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.earn_uss).setNegativeButton(R.string.close,
                        new EmptyOnClickListener()).create();
                alertDialog.setCanceledOnTouchOutside(false);
                View ussView = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.earn_artifact_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
                TextView earnNumTextView = (TextView) ussView.findViewById(R.id.earnNumArtifactText);
                earnNumTextView.setText(earnNumTextView.getText().toString().replace("#",String.valueOf(SpaceContinuum.USS_COUNT)));
                final ProgressBar progressBar = (ProgressBar) ussView.findViewById(R.id.artifactEarningProgressBar);
                progressBar.setMax(SpaceContinuum.USS_COUNT);
                progressBar.setProgress(settings.getInt("com.mironia.ss.app.uss.clicks", 0));
                Button adWatchButton = (Button) ussView.findViewById(R.id.adWatchButton);
                adWatchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    progressDialog.show();
                    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                      @Override
                      public void onAdClosed() {
                        updateUssClick();
                      }
                      @Override
                      public void onAdFailedToLoad(int errorCode) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                      }
                      @Override
                      public void onAdLeftApplication() {
                        updateUssClick();
                      }
                      @Override
                      public void onAdOpened() {
                        Toast.makeText(getActivity(), getString(R.string.close_ad_to_earn), Toast.LENGTH_LONG).show();
                      }
                      @Override
                      public void onAdLoaded() {
                        progressDialog.dismiss();
                        interstitial.show();
                      }
                      // Same increment, reset and grant rule, applied to the uss click key and
                      // USS_COUNT.
                      private void updateUssClick() {
                        int clicks = settings.getInt("com.mironia.ss.app.uss.clicks", 0);
                        clicks ++;
                        if (clicks < SpaceContinuum.USS_COUNT) {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.uss.clicks", clicks);
                          editor.commit();
                          progressBar.setProgress(clicks);
                        } else {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.uss.clicks", 0);
                          editor.commit();
                          progressBar.setProgress(0);
                          alertDialog.dismiss();
                          if (PlaceholderFragment.this.getActivity() != null) {
                            Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.ULTRASONIC_SCREWDRIVER.getType());
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                            PlaceholderFragment.this.getActivity().startService(intent);
                          }
                        }
                      }
                    });
                  }
                });
                alertDialog.setView(ussView);
                alertDialog.show();
              }
              // Orbital echo counts only ad clicks: the caption comes from the click-ad resource,
              // and only onAdLeftApplication advances the counter. Closing the ad without leaving
              // the app shows a not-earned toast.
              if (id == Artifact.ORBITAL_ECHO.getType()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.earn_orbital_echo).setNegativeButton(R.string.close,
                        new EmptyOnClickListener()).create();
                alertDialog.setCanceledOnTouchOutside(false);
                View orbitalEcho = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.earn_artifact_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
                TextView earnNumTextView = (TextView) orbitalEcho.findViewById(R.id.earnNumArtifactText);
                earnNumTextView.setText(getString(R.string.click_ad_caption).replace("#",String.valueOf(SpaceContinuum.ORBITAL_ECHO_COUNT)));
                final ProgressBar progressBar = (ProgressBar) orbitalEcho.findViewById(R.id.artifactEarningProgressBar);
                progressBar.setMax(SpaceContinuum.ORBITAL_ECHO_COUNT);
                progressBar.setProgress(settings.getInt("com.mironia.ss.app.orbital.echo.clicks", 0));
                Button adWatchButton = (Button) orbitalEcho.findViewById(R.id.adWatchButton);
                adWatchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    progressDialog.show();
                    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                      // The flag belongs to this one listener, so it is reset on each watch button
                      // press; it records whether that ad sent the user out of the app before it
                      // was closed.
                      boolean watched = false;
                      @Override
                      public void onAdClosed() {
                        if (!watched) {
                          Toast.makeText(getActivity(), getString(R.string.ad_closed_not_earned), Toast.LENGTH_LONG).show();
                        }
                      }
                      @Override
                      public void onAdFailedToLoad(int errorCode) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                      }
                      @Override
                      public void onAdLeftApplication() {
                        watched = true;
                        updateOrbitalEcho();
                      }
                      @Override
                      public void onAdOpened() {
                        Toast.makeText(getActivity(), getString(R.string.click_ad_to_earn), Toast.LENGTH_LONG).show();
                      }
                      @Override
                      public void onAdLoaded() {
                        progressDialog.dismiss();
                        interstitial.show();
                      }
                      // Same increment, reset and grant rule as the other counters, applied to the
                      // orbital echo key and ORBITAL_ECHO_COUNT; it runs only after an ad click.
                      private void updateOrbitalEcho() {
                        int clicks = settings.getInt("com.mironia.ss.app.orbital.echo.clicks", 0);
                        clicks ++;
                        if (clicks < SpaceContinuum.ORBITAL_ECHO_COUNT) {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.orbital.echo.clicks", clicks);
                          editor.commit();
                          progressBar.setProgress(clicks);
                        } else {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.orbital.echo.clicks", 0);
                          editor.commit();
                          progressBar.setProgress(0);
                          alertDialog.dismiss();
                          if (PlaceholderFragment.this.getActivity() != null) {
                            Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.ORBITAL_ECHO.getType());
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                            PlaceholderFragment.this.getActivity().startService(intent);
                          }
                        }
                      }
                    });
                  }
                });
                alertDialog.setView(orbitalEcho);
                alertDialog.show();
              }
              // Same earning flow for the rangefinder, with its own key and RANGEFINDER_COUNT as
              // the threshold.
              if (id == Artifact.RANGEFINDER.getType()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle(R.string.earn_rangefinder).setNegativeButton(R.string.close,
                        new EmptyOnClickListener()).create();
                alertDialog.setCanceledOnTouchOutside(false);
                View rangefinderView = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.earn_artifact_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
                TextView earnNumTextView = (TextView) rangefinderView.findViewById(R.id.earnNumArtifactText);
                earnNumTextView.setText(earnNumTextView.getText().toString().replace("#",String.valueOf(SpaceContinuum.RANGEFINDER_COUNT)));
                final ProgressBar progressBar = (ProgressBar) rangefinderView.findViewById(R.id.artifactEarningProgressBar);
                progressBar.setMax(SpaceContinuum.RANGEFINDER_COUNT);
                progressBar.setProgress(settings.getInt("com.mironia.ss.app.rangefinder.clicks", 0));
                Button adWatchButton = (Button) rangefinderView.findViewById(R.id.adWatchButton);
                adWatchButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    interstitial.setAdUnitId(getString(R.string.ad_publisher_fullscreen));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    progressDialog.show();
                    interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                      @Override
                      public void onAdClosed() {
                        updateRangefinderClick();
                      }
                      @Override
                      public void onAdFailedToLoad(int errorCode) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_load_retry), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                      }
                      @Override
                      public void onAdLeftApplication() {
                        updateRangefinderClick();
                      }
                      @Override
                      public void onAdOpened() {
                        Toast.makeText(getActivity(), getString(R.string.close_ad_to_earn), Toast.LENGTH_LONG).show();
                      }
                      @Override
                      public void onAdLoaded() {
                        progressDialog.dismiss();
                        interstitial.show();
                      }
                      // Same increment, reset and grant rule, applied to the rangefinder key and
                      // RANGEFINDER_COUNT.
                      private void updateRangefinderClick() {
                        int clicks = settings.getInt("com.mironia.ss.app.rangefinder.clicks", 0);
                        clicks ++;
                        if (clicks < SpaceContinuum.RANGEFINDER_COUNT) {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.rangefinder.clicks", clicks);
                          editor.commit();
                          progressBar.setProgress(clicks);
                        } else {
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putInt("com.mironia.ss.app.rangefinder.clicks", 0);
                          editor.commit();
                          progressBar.setProgress(0);
                          alertDialog.dismiss();
                          if (PlaceholderFragment.this.getActivity() != null) {
                            Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ArtifactEarningService.class);
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.type", Artifact.RANGEFINDER.getType());
                            intent.putExtra("com.mironia.ss.app.service.ArtifactEarning.count", 1L);
                            PlaceholderFragment.this.getActivity().startService(intent);
                          }
                        }
                      }
                    });
                  }
                });
                alertDialog.setView(rangefinderView);
                alertDialog.show();
              }
            }
          });
          alertDialog.setView(view);
          alertDialog.show();
        }
      });
      // These three receivers are built here, once the view exists, and onResume registers them.
      serverStateReceiver = new ShoutActivity.PlaceholderFragment.ServerStateBroadcastReceiver();
      fetchingMessageReceiver = new ShoutActivity.PlaceholderFragment.FetchingMessageBroadcastReceiver();
      replyMessageReceiver = new ShoutActivity.PlaceholderFragment.ReplyMessageBroadcastReceiver();
      return rootView;
    }

    /**
     * Shows a received reply in a white popup with Close, Help and Ban buttons plus an optional
     * quantum reply button; Ban is hidden for users whose moderation is below 1. When the close
     * delay is enabled, Close stays disabled for a three-step countdown.
     */
    private void showPopupReply(SpaceReply spaceReply) {
      String reply = spaceReply.getReplyText();
      final String sender = spaceReply.getSenderId();
      View shout = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.shout_item_layout, (ViewGroup) getActivity().getCurrentFocus(), false);
      Button quantumReply = (Button) shout.findViewById(R.id.quantumReplyButton);
      if (Tardis.isEnableQuantumReply()) {
        quantumReply.setVisibility(Button.VISIBLE);
      } else {
        quantumReply.setVisibility(Button.GONE);
      }
      TextView textViewPopup = (TextView) shout.findViewById(R.id.shoutTextView);
      textViewPopup.setText(reply);
      textViewPopup.setGravity(Gravity.CENTER);
      textViewPopup.setBackgroundColor(Color.WHITE);
      textViewPopup.setTextColor(Color.BLACK);
      final AlertDialog banDialog = new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.universeReplies))
              .setView(shout)
              .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
              })
              .setNeutralButton(getString(R.string.help_me), new HelpOnClickListener(getActivity(), spaceReply))
              .setPositiveButton(getString(R.string.ban), new BanButtonOnClickListener(getActivity(), sender, reply)).show();
      // Attached after show() so the listener gets the built dialog and can close it.
      quantumReply.setOnClickListener(new QuantumReplyOnClickListener(spaceReply, getActivity(), banDialog));
      long moderation = getActivity().getSharedPreferences(getActivity().getString(R.string.prefs_key), Context.MODE_PRIVATE).getLong("com.mironia.ss.app.location.moderation", 0);
      banDialog.setCanceledOnTouchOutside(true);
      if (moderation < 1) {
        banDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(Button.GONE);
      }
      // Outside-touch cancelling is turned off for the whole life of this dialog, and Close is
      // disabled. The timer ticks at 0, 1000, 2000 and 3000 ms: the first three ticks show [3],
      // [2] and [1], and the fourth finds delay at 0, restores the text, enables the button and
      // cancels the timer.
      if (Tardis.isEnableCloseDelay()) {
        banDialog.setCanceledOnTouchOutside(false);
        final Button closeButton = banDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final String closeText = closeButton.getText().toString();
        closeButton.setEnabled(false);
        final Timer timer = new Timer();
        // The task runs on the Timer's own thread, so each text change is posted to the button's
        // UI thread. shown keeps the value from before the decrement, which is why the first label
        // reads 3.
        timer.scheduleAtFixedRate(new TimerTask() {
          int delay = 3;
          @Override
          public void run() {
            if (delay >= 1) {
              final int shown = delay--;
              closeButton.post(new Runnable() {
                @Override
                public void run() {
                  closeButton.setText(closeText + " [" + shown + "]");
                }
              });
            } else {
              closeButton.post(new Runnable() {
                @Override
                public void run() {
                  closeButton.setText(closeText);
                  closeButton.setEnabled(true);
                }
              });
              timer.cancel();
            }
          }
        },0,1000);
      }
    }

    /**
     * Registers the nine receivers, shows the loading dialog that the next server-state broadcast
     * closes, and then shows any reply that a notification left stored under unread.notification.
     */
    @Override
    public void onResume() {
      super.onResume();
      SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
      ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
      getActivity().registerReceiver(receiver, new IntentFilter("com.mironia.ss.app.service.ShoutSendingService.notification"));
      getActivity().registerReceiver(serverStateReceiver, new IntentFilter("com.mironia.ss.app.service.RestInteractionService.notification"));
      getActivity().registerReceiver(fetchingMessageReceiver, new IntentFilter("com.mironia.ss.app.service.ShoutFetchingService.notification"));
      getActivity().registerReceiver(replyMessageReceiver, new IntentFilter("com.mironia.ss.app.service.ReplyFetchingService.notification"));
      getActivity().registerReceiver(replyReceiver, new IntentFilter("com.mironia.ss.app.service.RestInteractionService.activereply"));
      getActivity().registerReceiver(userStatusReceiver, new IntentFilter("com.mironia.ss.app.service.UserStatusService.results"));
      getActivity().registerReceiver(silenceCheckerReceiver, new IntentFilter("com.mironia.ss.app.service.SilenceCheckingService.notification"));
      getActivity().registerReceiver(helpSendingReceiver, new IntentFilter("com.mironia.ss.app.service.HelpSendingService.notification"));
      getActivity().registerReceiver(artifactEarningReceiver, new IntentFilter("com.mironia.ss.app.service.ArtifactEarning.notification"));
      // A new dialog replaces the shared static on every resume; it is not indeterminate and it is
      // cancellable, so the user can close it before the server answers.
      progressDialog = ProgressDialog.show(getActivity(),
          "",
          getString(R.string.shoutSending), false, true);
      String pendingJson = sharedPref.getString("unread.notification", "");
      SpaceReply pending = null;
      try {
        if (pendingJson.length() > 0) {
          pending = objectMapper.readValue(pendingJson, SpaceReply.class);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      // The key is removed with a synchronous commit before the popup opens, so the same reply is
      // shown only once. If parsing failed, pending stays null and the key is kept.
      if (pending != null) {
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("unread.notification");
        editor.commit();
        showPopupReply(pending);
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }

    /**
     * Unregisters the same nine receivers that onResume registered. Any exception is caught and
     * logged, so the pause itself completes.
     */
    @Override
    public void onPause() {
      super.onPause();
      try {
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(serverStateReceiver);
        getActivity().unregisterReceiver(fetchingMessageReceiver);
        getActivity().unregisterReceiver(replyMessageReceiver);
        getActivity().unregisterReceiver(replyReceiver);
        getActivity().unregisterReceiver(userStatusReceiver);
        getActivity().unregisterReceiver(silenceCheckerReceiver);
        getActivity().unregisterReceiver(helpSendingReceiver);
        getActivity().unregisterReceiver(artifactEarningReceiver);
        final SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.commit();
      } catch (Exception e) {
        Log.e("Main Activity",e.getMessage(), e);
      }
    }

    /**
     * Closes the status progress dialog if one exists, then fills the user_status_layout dialog by
     * replacing # in each text view with values from the UserStatus extra.
     */
    private class UserStatusBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (progressStatusDialog != null) {
          progressStatusDialog.cancel();
          progressStatusDialog.dismiss();
        }
        if (intent != null && intent.getExtras() != null) {
          if (intent.getExtras().get("com.mironia.ss.app.service.UserStatusService.object") != null) {
            final UserStatus userStatus = (UserStatus) intent.getExtras().get("com.mironia.ss.app.service.UserStatusService.object");
            AlertDialog alertDialog = new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setNegativeButton(R.string.close,
                new EmptyOnClickListener()).create();
            View view = PlaceholderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.user_status_layout, (ViewGroup) PlaceholderFragment.this.getActivity().getCurrentFocus(), false);
            if (userStatus.isBanned()) {
              ((TextView) view.findViewById(R.id.statusText)).setText(((TextView) view.findViewById(R.id.statusText)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.banned)));
              // The status row turns red when banned and green otherwise, behind the banned or
              // not-banned text.
              view.findViewById(R.id.statusText).setBackgroundColor(Color.parseColor("#ff4444"));
            } else {
              ((TextView) view.findViewById(R.id.statusText)).setText(((TextView) view.findViewById(R.id.statusText)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.not_banned)));
              view.findViewById(R.id.statusText).setBackgroundColor(Color.parseColor("#99cc00"));
            }
            ((TextView) view.findViewById(R.id.complaints)).setText(((TextView) view.findViewById(R.id.complaints)).getText().toString().replace("#",
                String.valueOf(userStatus.getComplaints())));

            // The moderator row is hidden when moderation is below 1; otherwise its # becomes the
            // yes string.
            if (userStatus.getModeration() < 1) {
              view.findViewById(R.id.moderator).setVisibility(TextView.GONE);
            } else {
              ((TextView) view.findViewById(R.id.moderator)).setText(((TextView) view.findViewById(R.id.moderator)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.yes)));
            }
            // Each ban row shows yes when its counter is positive and no for zero or negative
            // values; the same rule applies to the 15-minute and permanent rows below.
            if (userStatus.getTemporalBan60() > 0) {
              ((TextView) view.findViewById(R.id.tempBan60)).setText(((TextView) view.findViewById(R.id.tempBan60)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.yes)));
            } else {
              ((TextView) view.findViewById(R.id.tempBan60)).setText(((TextView) view.findViewById(R.id.tempBan60)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.no)));
            }
            if (userStatus.getTemporalBan15() > 0) {
              ((TextView) view.findViewById(R.id.tempBan15)).setText(((TextView) view.findViewById(R.id.tempBan15)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.yes)));
            } else {
              ((TextView) view.findViewById(R.id.tempBan15)).setText(((TextView) view.findViewById(R.id.tempBan15)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.no)));
            }
            if (userStatus.getPermanentBan() > 0) {
              ((TextView) view.findViewById(R.id.pernamentBan)).setText(((TextView) view.findViewById(R.id.pernamentBan)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.yes)));
            } else {
              ((TextView) view.findViewById(R.id.pernamentBan)).setText(((TextView) view.findViewById(R.id.pernamentBan)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.no)));
            }
            // A null or empty artifact map shows no. Otherwise one line is added for each Artifact
            // index found as a key, written as name: count, after a leading blank line. For keys 0
            // and 3 the text is a blank line, then the name for index 0 with its count, then the
            // name for index 3 with its count.
            if (userStatus.getUserArtefacts() != null) {
              if (userStatus.getUserArtefacts().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder("\n");
                for (int i = 0; i < Artifact.values().length; i++) {
                  if (userStatus.getUserArtefacts().containsKey(Integer.valueOf(i))) {
                    stringBuilder.append("\n");
                    // Artifact names are string resource names, resolved through getIdentifier in
                    // the app package.
                    stringBuilder.append(PlaceholderFragment.this.getString(PlaceholderFragment.this.getResources().getIdentifier(Artifact.values()[i].getName(), "string", context.getPackageName())));
                    stringBuilder.append(": ");
                    stringBuilder.append(userStatus.getUserArtefacts().get(Integer.valueOf(Artifact.values()[i].getType())));
                  }
                }
                ((TextView) view.findViewById(R.id.artifactTextView)).setText(((TextView) view.findViewById(R.id.artifactTextView)).getText().toString().replace("#",
                    stringBuilder.toString()));
              } else {
                ((TextView) view.findViewById(R.id.artifactTextView)).setText(((TextView) view.findViewById(R.id.artifactTextView)).getText().toString().replace("#",
                    PlaceholderFragment.this.getString(R.string.no)));
              }
            } else {
              ((TextView) view.findViewById(R.id.artifactTextView)).setText(((TextView) view.findViewById(R.id.artifactTextView)).getText().toString().replace("#",
                  PlaceholderFragment.this.getString(R.string.no)));
            }
            try {
              // The same versionName shown in the about dialog is added here with a v. prefix; a
              // lookup failure is logged and the layout default is kept.
              PackageInfo pInfo = PlaceholderFragment.this.getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
              String version = pInfo.versionName;
              ((TextView) view.findViewById(R.id.versionView)).setText("v." + version);
            } catch (PackageManager.NameNotFoundException e) {
              Log.e("Main Activity", e.getMessage(), e);
            }
            alertDialog.setView(view);
            alertDialog.show();
          }
        }
      }
    }

    /**
     * On an active-reply broadcast with HTTP 200 it starts ReplyFetchingService, whose result
     * later reaches ReplyMessageBroadcastReceiver. A missing result extra reads as 0 and starts
     * nothing.
     */
    private class ReplyBroadcastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
          if (bundle.getInt("com.mironia.ss.app.service.RestInteractionService.result") == HttpURLConnection.HTTP_OK) {
            Intent replyFetcher = new Intent(PlaceholderFragment.this.getActivity(), ReplyFetchingService.class);
            PlaceholderFragment.this.getActivity().startService(replyFetcher);
          }
        }
      }
    }

    /**
     * Closes the sending dialog opened by sendShout and toasts success for HTTP 200 or an error
     * for anything else. The shout button is enabled again only by ServerStateBroadcastReceiver,
     * not here.
     */
    private class SendingBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
          if (shoutDialog != null) {
            shoutDialog.dismiss();
          }
          if (bundle.getInt("com.mironia.ss.app.service.ShoutSendingService.result") == HttpURLConnection.HTTP_OK) {
            Toast.makeText(PlaceholderFragment.this.getActivity(),
              getString(R.string.shoutSent), Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(PlaceholderFragment.this.getActivity(),
              getString(R.string.shoutError), Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    /**
     * Opens the shout dialog with a new five-line edit field, limited to 144 characters and
     * prefilled with the saved signature; the Send button hands the field to
     * SendButtonOnClickListener.
     */
    private class ShoutButtonOnClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
        final ShoutEditText shoutView = new ShoutEditText(v.getContext());
        shoutView.setText(PreferenceManager.getDefaultSharedPreferences(v.getContext()).getString("pref_signature", ""));
        shoutView.setMinLines(5);
        shoutView.setMaxLines(5);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(144);
        shoutView.setFilters(filterArray);
        new AlertDialog.Builder(
          new ContextThemeWrapper(PlaceholderFragment.this.getActivity(), R.style.AppTheme))
          .setTitle(PlaceholderFragment.this.getString(R.string.toShout))
          .setView(shoutView)
          .setPositiveButton(PlaceholderFragment.this.getString(R.string.toShout), new SendButtonOnClickListener(shoutView))
          .setNegativeButton(PlaceholderFragment.this
            .getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              Toast.makeText(PlaceholderFragment.this.getActivity(),
                PlaceholderFragment.this.getString(R.string.cancelled), Toast.LENGTH_LONG).show();
            }
          }).show();
        if (shoutView != null) {
          // The selection is posted so it runs after the dialog has laid out the field, which puts
          // the cursor before the prefilled signature.
          shoutView.post(new Runnable() {
            @Override
            public void run() {
              shoutView.setSelection(0);
            }
          });
        }
      }

      private class SendButtonOnClickListener implements DialogInterface.OnClickListener {
        private final ShoutEditText input;
        public SendButtonOnClickListener(ShoutEditText input) {
          this.input = input;
        }
        /**
         * Empty text only closes the dialog. Moderators always send. Other users with more than 2
         * active messages can send only while the extra shout flag is set, and doing so reports
         * one extra shout used to ArtifactUsageService. Example: 3 active messages without the
         * flag sends nothing; 2 active messages sends normally.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
          Editable value = input.getText();
          if (value != null && value.toString().length() != 0) {
            if (Tardis.getModeration() > 0) {
              sendShout(value);
            } else {
              if (Tardis.getActiveMessages() > 2) {
                if (Tardis.isEnableExtraShout()) {
                  sendShout(value);
                  Intent intent = new Intent(getActivity(), ArtifactUsageService.class);
                  intent.putExtra("com.mironia.ss.app.service.ArtifactUsage.type", Artifact.EXTRA_SHOUT.getType());
                  intent.putExtra("com.mironia.ss.app.service.ArtifactUsage.count", 1L);
                  getActivity().startService(intent);
                }
              } else {
                sendShout(value);
              }
            }
          } else {
            dialog.dismiss();
          }
        }

        /**
         * Passes the text to ShoutSendingService under the scream extra, disables the shout button
         * with its disabled image, shows the waiting indicator, and opens an indeterminate,
         * non-cancellable progress dialog that SendingBroadcastReceiver closes.
         */
        private void sendShout(Editable value) {
          Intent intent = new Intent(PlaceholderFragment.this.getActivity(), ShoutSendingService.class);
          intent.putExtra("scream", value.toString());
          PlaceholderFragment.this.getActivity().startService(intent);
          ImageButton imageButton = (ImageButton) PlaceholderFragment.this.getView().findViewById(R.id.shoutButton);
          Bitmap shoutButtonDisabled = BitmapFactory.decodeResource(PlaceholderFragment.this.getResources(), R.drawable.icon_shout);
          imageButton.setEnabled(false);
          View patienceView = PlaceholderFragment.this.getView().findViewById(R.id.sendingStatus);
          patienceView.setVisibility(View.VISIBLE);
          imageButton.setImageBitmap(shoutButtonDisabled);
          shoutDialog = ProgressDialog.show(PlaceholderFragment.this.getActivity(),
            "",
            PlaceholderFragment.this.getString(R.string.shoutSending), true);
        }
      }
    }

    /**
     * On HTTP 200 with a non-empty reply list, only the first reply is shown as a popup; any
     * others in the list are not displayed.
     */
    private class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
          if (bundle.getInt("com.mironia.ss.app.service.ReplyFetchingService.result") == HttpURLConnection.HTTP_OK) {
            List<SpaceReply> items = (List<SpaceReply>) bundle.get("com.mironia.ss.app.service.ReplyFetchingService.items");
            if (items != null && !items.isEmpty()) {
              showPopupReply(items.get(0));
            }
          }
        }
      }
    }

    /**
     * On HTTP 200 the surface's items are replaced with the fetched list, or with an empty list
     * when it is null or empty, which clears the drawn shouts. Other result codes leave the
     * previous items on screen.
     */
    private class FetchingMessageBroadcastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
          if (bundle.getInt("com.mironia.ss.app.service.ShoutFetchingService.result") == HttpURLConnection.HTTP_OK) {
            List<ShoutItem> items = (List<ShoutItem>) bundle.get("com.mironia.ss.app.service.ShoutFetchingService.items");
            if (items != null && !items.isEmpty()) {
              mainBackgroundSurface.updateShoutItems(items);
            } else {
              mainBackgroundSurface.updateShoutItems(new ArrayList<ShoutItem>());
            }
          }
        }
      }
    }

    /**
     * Reads the server counts and the artifact value, takes moderation from stored preferences
     * rather than from the broadcast, and copies every flag into Tardis before looking at the
     * result code; it then updates the shout and artifact controls and closes the loading dialog.
     */
    private class ServerStateBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          int resultCode = bundle.getInt("com.mironia.ss.app.service.RestInteractionService.result");
          long users = bundle.getLong("com.mironia.ss.app.service.RestInteractionService.text");
          long messages = bundle.getLong("com.mironia.ss.app.service.RestInteractionService.usermsg");
          // A missing artifact extra reads as 0, and every ArtifactUtil check is then made on 0.
          long artifacts = bundle.getLong("com.mironia.ss.app.service.RestInteractionService.userarts", 0L);
          SharedPreferences sharedPref = PlaceholderFragment.this.getActivity().getSharedPreferences(PlaceholderFragment.this.getString(R.string.prefs_key), Context.MODE_PRIVATE);
          long moderation = sharedPref.getLong("com.mironia.ss.app.location.moderation", 0);
          boolean extraShout = ArtifactUtil.isExtraShoutEnabled(artifacts);
          boolean ultimateReply = ArtifactUtil.isUltimateReplyEnabled(artifacts);
          boolean tardis = ArtifactUtil.isTardisEnabled(artifacts);
          boolean uss = ArtifactUtil.isUssEnabled(artifacts);
          boolean orbitalEcho = ArtifactUtil.isOrbitalEchoEnabled(artifacts);
          boolean rangefinder = ArtifactUtil.isRangeFinderEnabled(artifacts);

          Tardis.setEnableExtraShout(extraShout);
          Tardis.setActiveMessages(messages);
          Tardis.setModeration(moderation);
          Tardis.setEnableQuantumReply(ultimateReply);
          Tardis.setEnableTardis(tardis);
          Tardis.setUssEnabled(uss);
          Tardis.setOrbitalEchoEnabled(orbitalEcho);
          Tardis.setRangefinderEnabled(rangefinder);

          if (resultCode == HttpURLConnection.HTTP_OK) {
            // More than 2 active messages disables shouting and, without an extra shout, starts
            // SilenceCheckingService; 2 or fewer enables it and sets the rest time to -1. The
            // moderation and extra-shout check below overrides this. Example: 3 messages with
            // extra shout is disabled first and then enabled again, and no silence check starts.
            if(messages > 2){
              shoutButton.setEnabled(false);
              shoutButton.setImageBitmap(shoutBtnDisabled);
              patience.setVisibility(View.VISIBLE);
              shoutButton.invalidate();
              if (!extraShout) {
                Intent silenceIntent = new Intent(PlaceholderFragment.this.getActivity(), SilenceCheckingService.class);
                PlaceholderFragment.this.getActivity().startService(silenceIntent);
              }
            } else {
              shoutButton.setEnabled(true);
              shoutButton.setImageBitmap(shoutBtnEnabled);
              patience.setVisibility(View.INVISIBLE);
              shoutButton.invalidate();
              Tardis.setRestTime(-1);
            }

            if (moderation > 0 || extraShout) {
              shoutButton.setEnabled(true);
              shoutButton.setImageBitmap(shoutBtnEnabled);
              patience.setVisibility(View.INVISIBLE);
              shoutButton.invalidate();
            }
            // The connected label is followed by a space and the users count from the broadcast,
            // shown in green.
            connectionTextView.setText(new StringBuilder().append(getString(R.string.connected)).append(" ").append(users).toString());
            connectionTextView.setTextColor(Color.parseColor("#80c41b"));
            shoutButton.setVisibility(ImageButton.VISIBLE);
            shoutholder.setVisibility(View.VISIBLE);
            jediButton.setVisibility(ImageButton.VISIBLE);
            // The tardis and echo buttons follow their artifact flags; INVISIBLE keeps their
            // layout space, so the other buttons do not shift position.
            if (Tardis.isEnableTardis()) {
              tardisButton.setVisibility(ImageButton.VISIBLE);
            } else {
              tardisButton.setVisibility(ImageButton.INVISIBLE);
            }
            if (Tardis.isOrbitalEchoEnabled()) {
              echoButton.setVisibility(ImageButton.VISIBLE);
            } else {
              echoButton.setVisibility(ImageButton.INVISIBLE);
            }
            // The loading dialog is closed in both branches, so the first server-state broadcast
            // after a resume always ends the wait, whatever its result.
            progressDialog.cancel();
            progressDialog.dismiss();
          } else {
            connectionTextView.setText(getString(R.string.disconnected));
            connectionTextView.setTextColor(Color.RED);
            shoutButton.setVisibility(ImageButton.INVISIBLE);
            patience.setVisibility(ImageButton.INVISIBLE);
            shoutholder.setVisibility(View.INVISIBLE);
            jediButton.setVisibility(ImageButton.INVISIBLE);
            tardisButton.setVisibility(ImageButton.INVISIBLE);
            echoButton.setVisibility(ImageButton.INVISIBLE);
            progressDialog.cancel();
            progressDialog.dismiss();
          }
        }
      }
    }
  }
}
