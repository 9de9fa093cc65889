/*
 * Draws one shout as an animated icon on the main background surface and opens a dialog for it
 * when clicked. Each onDraw call first runs update, which adds a rotation step, resets the
 * parallax offsets and derives the depth factors from the seconds left until five minutes after
 * the shout's creation time. It then draws one of three icons with that countdown centred on it,
 * and marks the sprite not alive once the time has run out. isCollition and isValid reuse the same
 * offset math for hit-testing and for bounding positions. performClick builds the reply, ban,
 * quantum reply and rangefinder dialog from the shout item and the stored preferences.
 */
package com.mironia.ss.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.BanType;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.listener.BanOnClickListener;
import com.mironia.ss.app.listener.QuantumReplyOnClickListener;
import com.mironia.ss.app.listener.RangeOnClickListener;
import com.mironia.ss.app.listener.ReplyOnClickListener;
import com.mironia.ss.app.utils.ImageCropUtil;
import com.mironia.ss.app.utils.Tardis;
import com.mironia.ss.app.view.BanButton;
import com.mironia.ss.app.view.EmptyOnClickListener;
import com.mironia.ss.app.view.MainBackgroundSurface;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ShoutSprite {

	/**
	 * Countdown text colour used when more than 60 and at most 150 seconds remain.
	 */
	private static final String COLOR_STRING = "#f4a221";
	/** reference to the surface manager **/
	protected MainBackgroundSurface mainBackgroundSurface;
	/** sprite's coords **/
	protected float x, y;		
	/**
	 * Static, so shared by all sprites, but every constructor call decodes and reassigns it.
	 */
	private static Bitmap movingPicture;
	private static Bitmap repliedPicture;
	/** reference to current picture **/
	protected Bitmap picture;
	/**shared prefs**/
	protected SharedPreferences sharedPreferences;

	/**Important shout data object**/
	private ShoutItem shoutItem;

	/** correction values **/
	private float offsetx, offsety;

	/**remaining time math**/
	private Calendar calendar;
	/**
	 * now, mill and delta are refreshed by update on every frame; mill is then read by onDraw to
	 * choose between drawing and expiring.
	 */
	private Date now;
	private long mill, delta;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**alive flag**/
	private boolean alive = true;

	/**moving flag**/
	private boolean moving = false;

	/** depth factors **/
	private float moveFactor = 0.3f;
	/**
	 * Ranges from 0.7 at zero seconds left to 1.0 at 300 seconds, so the icon shrinks as the shout
	 * ages.
	 */
	private float distanceFactor = 1f;/**used as zoom*/

	/** matrix **/
	private Matrix matrix;

	/**dialog**/
	protected AlertDialog alertDialog;

	/** constructor **/
	public ShoutSprite(MainBackgroundSurface mainBackgroundSurface, Resources resources) 
	{
		this.mainBackgroundSurface = mainBackgroundSurface;

		// Rotations accumulate in this matrix across frames, one degree per update call, and it is
		// used for every bitmap the sprite draws.
		matrix = new Matrix();

		picture = BitmapFactory.decodeResource(resources, R.drawable.shout_icon);
		repliedPicture = BitmapFactory.decodeResource(resources, R.drawable.ic_shout_icon_warp_grey);
		movingPicture = BitmapFactory.decodeResource(resources, R.drawable.ic_shout_icon_warp);

		sharedPreferences = mainBackgroundSurface.getContext().getSharedPreferences(
				mainBackgroundSurface.getContext().getString(R.string.prefs_key), Context.MODE_PRIVATE);

		x  = ImageCropUtil.getValid(mainBackgroundSurface.getWidth(), picture.getWidth());
		y  = ImageCropUtil.getValid(mainBackgroundSurface.getHeight(), picture.getHeight());
		offsetx = Tardis.getOffsetx();
		offsety = Tardis.getOffsety();
	}

	public ShoutItem getShoutItem() {
		return shoutItem;
	}

	public void setShoutItem(ShoutItem shoutItem) {
		this.shoutItem = shoutItem;


	}

	private void update() 
	{
		// Rotation pivots on the bitmap centre, so the icon spins in place instead of orbiting its
		// top-left corner.
		if (Tardis.isEnableAnimation() && getShoutItem() != null){
			if (getShoutItem().getiReplied() == null || getShoutItem().getiReplied() < 1){
				//only unreplied shouts allow to rotate
				matrix.postRotate(1f, picture.getWidth()/2, picture.getHeight()/2);
			}
		}


		// The offsets are reloaded from Tardis before being scaled below; without the reload, each
		// frame would multiply them by moveFactor again and shrink them towards zero.
		offsetx = Tardis.getOffsetx();
		offsety = Tardis.getOffsety();

		calendar = GregorianCalendar.getInstance();
		// Without a creation date the calendar stays at the current time, so the countdown always
		// starts at about 300 seconds plus delta.
		if (getShoutItem() != null && getShoutItem().getCreated() != null)
		{
			calendar.setTime(getShoutItem().getCreated());
		}

		calendar.add(Calendar.MINUTE, 5);
		// Milliseconds added to the remaining time, defaulting to 0 when never stored.
		delta = sharedPreferences.getLong("com.mironia.ss.app.location.serverdelta", 0l);
		now = new Date();
		mill = calendar.getTimeInMillis() - now.getTime() + delta;

		//calculate all the fancy graphical factors here
		float res = mill/1000;
		moveFactor = 0.1f + (res/300f)*0.9f;
		distanceFactor = 0.7f + (res/300f)*0.3f;
		offsetx *= moveFactor;
		offsety *= moveFactor;
	}

	public void onDraw(Canvas canvas) {

		// save and restore keep this sprite's translate and scale from leaking into whatever else
		// draws on the same canvas.
		canvas.save();

		// Must run before the translate, because the translate reads the offsets that update
		// recomputes.
		update();

		// Places the picture's centre at (x, y) shifted by the scaled parallax offset; isCollition
		// repeats this arithmetic, so both must change together.
		canvas.translate(getX()-picture.getWidth()/2+offsetx, getY()-picture.getHeight()/2+offsety);
		
		if (Tardis.isEnableZoom()){
			canvas.scale(distanceFactor, distanceFactor);
		}
		// With no shout item nothing is drawn and the sprite stays alive.
		if (getShoutItem() != null)
		{
			if (mill >0l)
			{
				// Icon priority: moving first, then replied, then the normal rotating picture.
				if (isMoving())
				{
					canvas.drawBitmap(movingPicture, matrix, null);
				}
				else if (getShoutItem().getiReplied() != null && getShoutItem().getiReplied() > 0l)
				{
					canvas.drawBitmap(repliedPicture, matrix, null);
				}else
				{
					canvas.drawBitmap(picture, matrix, null);
				}
				paint.setColor(Color.RED);
				// Colour thresholds by whole seconds left: up to 60 red, 61 to 150 COLOR_STRING,
				// above 150 green; for example 120 seconds gives COLOR_STRING.
				long remaininglong = (Math.abs(mill)/1000);
				if (remaininglong> 60)
				{
					paint.setColor(Color.parseColor(COLOR_STRING));
				}
				if (remaininglong>150)
				{
					paint.setColor(Color.GREEN);
				}

				String remaining = String.valueOf((Math.abs(mill)/1000));
				Rect boundsText = new Rect();

				int MY_DIP_VALUE = 10;

				// Converts 10 dp to pixels for the current display density, so the text keeps its
				// physical size across screens.
				int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MY_DIP_VALUE, mainBackgroundSurface.getContext().getResources().getDisplayMetrics());

				paint.setTextSize(pixel);
				paint.getTextBounds(remaining, 0, remaining.length(), boundsText);
				// Centres the number inside the picture's bounds; the baseline sits at half the
				// picture height plus half the text height.
				canvas.drawText(remaining, (picture.getWidth() - boundsText.width())/2, (picture.getHeight() + boundsText.height())/2, paint);
			}else{
				// An expired shout is not drawn at all on this frame.
				setAlive(false);
			}
		}

		canvas.restore();	
	}

	/**Processes click on custom layout that displays shout**/
	public void performClick() 
	{
		LayoutInflater layoutInflater = LayoutInflater.from(mainBackgroundSurface.getContext());
		// The root view is passed only for layout parameters; attachToRoot is false because the
		// dialog takes the view.
		View shout = layoutInflater.inflate(R.layout.shout_item_layout, (ViewGroup)mainBackgroundSurface.getRootView(), false);

		final TextView textView = (TextView) shout.findViewById(R.id.shoutTextView);
		textView.setText(getShoutItem().getShouttext());
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.WHITE);
		textView.setTextColor(Color.BLACK);
		Button quantumReplyButton = (Button) shout.findViewById(R.id.quantumReplyButton);
		Button rangefinderButton = (Button) shout.findViewById(R.id.rangefinderButton);
		if (Tardis.isEnableQuantumReply())
		{
			quantumReplyButton.setVisibility(View.VISIBLE);
		}else
		{
			quantumReplyButton.setVisibility(View.GONE);
		}

		if (Tardis.isRangefinderEnabled())
		{
			rangefinderButton.setVisibility(View.VISIBLE);
		}else
		{
			rangefinderButton.setVisibility(View.GONE);
		}
		rangefinderButton.setOnClickListener(new RangeOnClickListener(this));

		// Coordinates are stored as strings defaulting to "0"; a latitude and longitude both equal
		// to zero count as an unknown location.
		Double lat = Double.parseDouble(sharedPreferences.getString("com.mironia.ss.app.location.latitude", "0"));
		Double lon = Double.parseDouble(sharedPreferences.getString("com.mironia.ss.app.location.longtitude", "0"));
		boolean userLocation = false;
		boolean shoutLocation = false;
		if (lat != 0 || lon != 0){
			userLocation = true;
		}

		if (getShoutItem() != null){
			Double[] location = getShoutItem().getLocation();
			// The shout location counts as known only when it has at least two entries that are
			// not both zero.
			if ( location.length > 1 && (location[0] != 0 || location[1] != 0) ) {
				shoutLocation = true;
			}
		}

		//enabling button only when both locations are defined
		if (shoutLocation && userLocation) {
			rangefinderButton.setEnabled(true);
		} else {
			rangefinderButton.setEnabled(false);
			rangefinderButton.setBackgroundColor(Color.WHITE);
			// When both locations are unknown, the user message set second is the text that
			// remains.
			if (!shoutLocation) {
				rangefinderButton.setText(R.string.shout_location_inaccurate);
			}
			if (!userLocation) {
				rangefinderButton.setText(R.string.user_location_inaccurate);
			}
		}

		// While a dialog is already showing, further clicks build nothing new.
		if (alertDialog == null || !alertDialog.isShowing())
		{
			alertDialog = new AlertDialog.Builder(mainBackgroundSurface.getContext())
			.setTitle(mainBackgroundSurface.getContext().getString(R.string.listened))
			.setView(shout)
			.setPositiveButton(mainBackgroundSurface.getContext().getString(R.string.reply), 
					new ReplyOnClickListener(this, mainBackgroundSurface))
					.setNegativeButton(mainBackgroundSurface.getContext().getString(R.string.close), new EmptyOnClickListener())
					.create();
			// Ban is added after create() as the neutral button; pressing it opens a second dialog
			// with three BanButtons in the order complaint, fifteen, hour.
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mainBackgroundSurface.getContext().getString(R.string.ban), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final RadioGroup radioGroup = new RadioGroup(mainBackgroundSurface.getContext());
					radioGroup.setBackgroundColor(Color.WHITE);
					final BanButton radioButtonFifteen = new BanButton(mainBackgroundSurface.getContext());
					radioButtonFifteen.setText(mainBackgroundSurface.getContext().getString(R.string.fifteen));
					radioButtonFifteen.setBanType(BanType.SHORTBAN);
					radioButtonFifteen.setBackgroundColor(Color.WHITE);
					final BanButton radioButtonHour = new BanButton(mainBackgroundSurface.getContext());
					radioButtonHour.setText(mainBackgroundSurface.getContext().getString(R.string.hour));
					radioButtonHour.setBanType(BanType.LONGBAN);
					radioButtonHour.setBackgroundColor(Color.WHITE);
					final BanButton radioButtonComplaint = new BanButton(mainBackgroundSurface.getContext());
					radioButtonComplaint.setText(mainBackgroundSurface.getContext().getString(R.string.complaint));
					radioButtonComplaint.setBanType(BanType.COMPLAINT);
					radioButtonComplaint.setBackgroundColor(Color.WHITE);
					radioGroup.addView(radioButtonComplaint);
					radioGroup.addView(radioButtonFifteen);
					radioGroup.addView(radioButtonHour);
					final AlertDialog banDialog = new AlertDialog.Builder(mainBackgroundSurface.getContext())
					.setTitle(mainBackgroundSurface.getContext().getString(R.string.ban))
					.setView(radioGroup)
					.setNegativeButton(mainBackgroundSurface.getContext().getString(R.string.close), new EmptyOnClickListener())
					.setPositiveButton(mainBackgroundSurface.getContext().getString(R.string.ban), new BanOnClickListener(ShoutSprite.this, radioGroup, mainBackgroundSurface))
					.create();
					// checkedId is -1 when the selection is cleared, so only a real selection
					// enables the ban button.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId > 0){
								banDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
							}
						}
					});
					banDialog.show();
					// Disabled after show(), since AlertDialog buttons exist only once the dialog
					// is shown; this forces a choice before banning.
					banDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);	
				}
			});
			//quantum reply
			quantumReplyButton.setOnClickListener(new QuantumReplyOnClickListener(getShoutItem(), 
					mainBackgroundSurface.getContext(), alertDialog));
			// Showing first is needed because the getButton calls below depend on the dialog being
			// shown.
			if (!alertDialog.isShowing())
			{
				alertDialog.show();
			}

			SharedPreferences sharedPref = mainBackgroundSurface.getContext().getSharedPreferences(
					mainBackgroundSurface.getContext().getString(R.string.prefs_key), Context.MODE_PRIVATE);
			
			// A moderation value below 1 disables reply once the shout was replied to by anyone or
			// by this user, and hides the ban button.
			if (sharedPref.getLong("com.mironia.ss.app.location.moderation", 0L) < 1)
			{
				if (getShoutItem() != null && getShoutItem().getReplied() != null && getShoutItem().getReplied() > 0d)
				{
					disableReplyButton(mainBackgroundSurface);
				}
				if (getShoutItem() != null && getShoutItem().getiReplied() != null && getShoutItem().getiReplied() > 0)
				{
					disableReplyButton(mainBackgroundSurface);
				}
				alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
			}else
			{
				Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setEnabled(true);
				// Moderators can always reply; the label shows the summed reply counts, for
				// example replied 2.0 and iReplied 1 give "[3]".
				Double replied = getShoutItem().getReplied() != null ? getShoutItem().getReplied() : 0d;
				replied += getShoutItem().getiReplied() != null ? getShoutItem().getiReplied() : 0;
				positiveButton.setText(mainBackgroundSurface.getContext().getString(R.string.reply) + " [" + Math.round(replied) + "]");
				positiveButton.invalidate();
			}
		}
	}

	/**
	 * Must only be called after alertDialog has been shown; v is used only to obtain a Context for
	 * the string.
	 */
	protected void disableReplyButton(View v) {
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);
		positiveButton.setText(v.getContext().getString(R.string.alreadyReplied));
		positiveButton.invalidate();
	}

	/**
	 * The hit box uses the unscaled picture size, so with zoom enabled it can be larger than the
	 * drawn icon.
	 */
	public boolean isCollition(float x2, float y2) {
		float realx = getX()-picture.getWidth()/2+offsetx;
		float realy = getY()-picture.getHeight()/2+offsety;
		return x2 > realx &&
				x2 < realx + picture.getWidth() &&
				y2 > realy &&
				y2 < realy + picture.getHeight();
	}

	public boolean selfValid() {
		return isValid(getX(), getY());		
	}

	/**
	 * Picks a fresh position from the current surface and picture sizes, without the isValid
	 * check.
	 */
	public void redrawValid()
	{
		x  = ImageCropUtil.getValid(mainBackgroundSurface.getWidth(), picture.getWidth());
		y  = ImageCropUtil.getValid(mainBackgroundSurface.getHeight(), picture.getHeight());
	}

	/**
	 * Keeps a margin of one scaled picture size from the left and top edges; the right and bottom
	 * limits shift by the offset times moveFactor, and the right limit allows 10 extra pixels.
	 */
	private boolean isValid(float xNew, float yNew) {

		return !(xNew < picture.getWidth()*distanceFactor || xNew >= (mainBackgroundSurface.getMeasuredWidth() - picture.getWidth()*distanceFactor + offsetx*moveFactor + 10)
				|| yNew < picture.getHeight()* distanceFactor || yNew >= (mainBackgroundSurface.getMeasuredHeight() - picture.getHeight()*distanceFactor + offsety*moveFactor));
	}

	
	public float getX() {
		return x;
	}

	/**
	 * A position that fails isValid is ignored, leaving the sprite where it was.
	 */
	public void setXY(float x, float y) {

		if (isValid(x, y)) 
		{
			this.x = x;
			this.y = y;
		}
	}

	
	public float getY() {
		return y;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}


	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
	}

}
