/*
 * Draws the game's menu canvas and wraps MIDI playback. paintScreen chooses between two layouts on
 * lastSlot: a player list with name entry, or a scrolling text page with a scroll gauge. Both
 * share a bottom selector driven by menuSelection and an optional confirmation dialog. setScreen
 * changes stage and clears initialized, which makes the text page redo its layout on the next
 * paint. The MIDI helpers all take a Player array plus an index, print any exception instead of
 * throwing, and rely on loadMidi having filled matching Player and VolumeControl slots.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// This class is the main canvas of the game
public final class GameCanvas extends Canvas implements Runnable {

	private boolean running2 = false;

	public long startTime = 0, elapsedMillis = 0;

	// Screen dimensions
	private int screenWidth, screenHeight;

	private int counter;

	private int stage = 1;
	private int menuSelection = 1;

	/**
	 * Selector images: the player list draws slot menuSelection, and the text page draws slots 6
	 * to 9, so every slot read here must be loaded before the first paint.
	 */
	private Image[] explosionImages2 = new Image[10];

	// Labels shown under the bottom selector
	private String[] hudLabels = new String[9];

	private int[] objectY = new int[28];
	private int[] pathX = new int[10];

	private int bulletCount2;
	private int bulletMax, boostLevel;

	// Horizontal offset of the scrolling text
	private int scrollX;

	// Option scrolling bars
	private int[] barBounds = new int[4];
	/**
	 * Height handed to BitmapFont.setTextArea; the local barHeight declared later in paintScreen
	 * hides it only after that call.
	 */
	private int barHeight;

	// Setup
	private boolean initialized;

	private int scrollOffset;
	private int animFrame2;
	private int barStart, totalRows;

	// MIDIs and sounds
	public int volume = 80;

	// Overlay properties
	private boolean showOverlay = false;
	private Image[] overlayImage = new Image[ 1 ];

	private String firstText = new String( "" );
	private String inputBuffer = new String( "" );
	/**
	 * 0 paints the player list; 1 paints firstText as scrolling text; any other value paints
	 * inputBuffer.
	 */
	private byte lastSlot = 0;

	// Graphics images
	private Image[] barImages2 = new Image[3];

	private int headerHeight;
	private int hudY2;
	private int hudWidth2;
	private int bottomBarHeight;

	private String bannerText = new String( "" );
	private String bannerSubText = new String( "" );
	private boolean enteringName = false;

	private int listMode;
	private int saveSlot = 0;
	private String[] options = new String[ 5 ];
	private boolean confirmDelete;

	private int dialogSelection;

	// Paints the current menu screen
	private void paintScreen(Graphics g) {
		// Reset the clip to the whole screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// Draw the solid background color
		g.setColor(0x29140E);
		g.fillRect(0, 0, screenWidth, screenHeight);

		final int mineColor1 = 0,
		mineColor2 = 0,
		mineColor3 = 0;

		// Draw the side borders
		g.setColor(0x615433);
		g.drawLine(0, 0, 0, screenHeight);
		g.setColor(0x856330);
		g.drawLine(1, 0, 1, screenHeight);
		g.setColor(0xB98351);
		g.drawLine(2, 0, 2, screenHeight);
		g.setColor(0x805E3F);
		g.drawLine(3, 0, 3, screenHeight);

		g.setColor( 0x3F311B );
		g.drawLine(screenWidth - 4 , 0, screenWidth - 4, screenHeight);
		g.setColor( 0x371C0A );
		g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
		g.setColor( 0xA66D47 );
		g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
		g.setColor( 0x986D48 );
		g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);

		// Draw the screen header and footer
		g.drawImage( barImages2[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT);
		headerHeight = barImages2[ 0 ].getHeight();
		g.drawImage( barImages2[ 1 ], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		// Here this holds the y of the footer's top edge, not a height. For example, a 208-pixel
		// screen with a 30-pixel footer gives 178.
		bottomBarHeight = screenHeight - barImages2[ 1 ].getHeight();

		if ( lastSlot == 0 ) {
			drawBevelBox( g, 11, headerHeight, 155, 25, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );
			drawBevelBox( g, 11, 60, 155, 91, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );

			// Show where the menu arrows are
			g.setColor(0);
			g.drawLine(88, 60, 88, 63);
			g.drawLine(88, 150, 88, 147);

			g.setColor(0x29140E);
			g.drawLine(88, 61, 87, 63);
			g.drawLine(88, 61, 89, 63);
			g.drawLine(88, 149, 87, 147);
			g.drawLine(88, 149, 89, 147);

			g.setColor(0x724E37);
			g.drawLine(88, 60, 86, 63);
			g.drawLine(88, 60, 90, 63);
			g.drawLine(88, 150, 86, 147);
			g.drawLine(88, 150, 90, 147);

			int rowY = 65;
			BitmapFont.setFont( 0 );

			// When listMode is positive, all five options are listed one font row apart from y 65,
			// and the saveSlot row gets a black highlight bar.
			if (	listMode > 0 ) {
				for( int p = 0; p < 5; p++) {
					if ( saveSlot == p ) {
						g.setColor( 0 );
						g.fillRect( 17, rowY, 143, BitmapFont.getFontHeight( ) );
					}

					BitmapFont.drawString( options[ p ], screenWidth / 2, rowY, Graphics.HCENTER | Graphics.VCENTER);

					rowY += BitmapFont.getFontHeight( );
				}
			}

			// Player selection, unless a name is being entered
			if ( !enteringName ) {
				// A saveSlot of -1 means nothing is chosen, so the top bar stays empty and options
				// is not indexed.
				if ( saveSlot > -1 ) {
					BitmapFont.drawString( options[ saveSlot ], screenWidth / 2, headerHeight + 3 + 2, Graphics.HCENTER | Graphics.VCENTER);
				}

				// Draw the bottom selector
				int Y = screenHeight - 26;
				// For a 20-pixel icon and a 176-pixel screen, selection 1 gives 88 - 60 + 0 = 28,
				// and each later selection moves 20 pixels right.
				int X = ( screenWidth / 2 ) - (explosionImages2[1].getWidth() * 3 ) + explosionImages2[1].getWidth() * ( menuSelection - 1 );
				g.drawImage( explosionImages2[ menuSelection - 1 + 1 ], X, Y, Graphics.TOP | Graphics.LEFT);

				BitmapFont.setFont( 1 );
				// The list uses labels from index 0 upward, while the text page uses 6 +
				// menuSelection, so the nine labels are shared by both layouts.
				BitmapFont.drawString(hudLabels[menuSelection - 1], screenWidth / 2, screenHeight - ( BitmapFont.getFontHeight( ) >> 1 ) - 3, Graphics.HCENTER | Graphics.VCENTER);
				BitmapFont.setFont( 1 );
				BitmapFont.drawString("выберите игрока", screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getFontHeight(), Graphics.TOP | Graphics.HCENTER );
			} else {
				// Show the name typed so far in the top bar
				g.setColor( 0 );
				g.fillRect( 17, headerHeight + 3 + 2, 143, BitmapFont.getFontHeight( ) );

				BitmapFont.drawString( bannerText + bannerSubText, screenWidth / 2, headerHeight + 3 + 2, Graphics.HCENTER | Graphics.VCENTER);

				// Draw the edit bar
				g.drawImage( barImages2[ 2 ], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

				BitmapFont.setFont( 1 );
				BitmapFont.drawString("введите ваше имя", screenWidth/2, bottomBarHeight - 15 + BitmapFont.getFontHeight(), Graphics.TOP | Graphics.HCENTER);

			}

			// Draw overlay, if there is one
			if ( showOverlay ) {
				g.drawImage( overlayImage[ 0 ], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
			}
		} else {
			// Otherwise show the scrolling text page
			int menuHeight = screenHeight - barImages2[1].getHeight() - headerHeight - 5;
			// Header height before the first-time adjustment below
			int menuTop = headerHeight;

			drawBevelBox( g, 11, headerHeight, 155, menuHeight, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );

			// Show where the menu arrows are
			g.setColor(0);
			g.drawLine(88, menuTop, 88, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 1, 88, menuTop + menuHeight - 3 - 1);

			g.setColor(0x29140E);
			g.drawLine(88, menuTop + 1, 87, menuTop + 3);
			g.drawLine(88, menuTop + 1, 89, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 3 + 1, 87, menuTop + menuHeight - 3 - 1);
			g.drawLine(88, menuTop + menuHeight - 3 + 1, 89, menuTop + menuHeight - 3 - 1);

			g.setColor(0x724E37);
			g.drawLine(88, menuTop, 86, menuTop + 3);
			g.drawLine(88, menuTop, 90, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 1, 86, menuTop + menuHeight - 3 - 1);
			g.drawLine(88, menuTop + menuHeight - 1, 90, menuTop + menuHeight - 3 - 1);

			String string = null;
			if ( lastSlot == 1 ) {
				string = firstText;
			} else {
				string = inputBuffer;
			}

			// Runs only on the first paint after setScreen clears initialized, so the scroll
			// layout is computed once per screen.
			if ( initialized == false ) {
				hudY2 = 18;
				hudWidth2 = 18;

				// headerHeight is taken again from the header image on every paint, so this extra
				// 7 lasts only until the next paint.
				headerHeight += 7;

				bottomBarHeight = barImages2[1].getHeight() + 3 + 4 + 2;

				setupScrollList( string, 0 - 3 );

				initialized = true;
			}

			// Adjust the position of the text, based on pixel offset.
			scrollX = -scrollOffset * animFrame2;

			// Draw the text clipped to the text area
			BitmapFont.setFont( 0 );

			// The offset is set back to 0 after drawing so that later BitmapFont text is not
			// shifted.
			BitmapFont.setStringOffset( 0 - 3 );

			BitmapFont.setTextArea( barBounds[0], barBounds[1], barBounds[2] - barBounds[0], barHeight );
			BitmapFont.drawScrollingText( string, scrollX, 4, true);

			BitmapFont.setStringOffset( 0 );

			// Rows beyond the visible area; the gauge is drawn only when some text is hidden.
			int barHeight = totalRows - barStart;
			if ( barHeight > 0 ) {
				drawBarGauge(g, 166, menuTop, 5, menuHeight - 1, 10, 0xB9855D, 0, totalRows - barStart, scrollOffset);
			}

			// Draw the bottom selector
			int y = screenHeight - 26;

			g.drawImage( explosionImages2[9], screenWidth/2, screenHeight-barImages2[1].getHeight(), Graphics.TOP | Graphics.HCENTER);

			// Three icon widths are centred. With a 20-pixel icon and centre 88, selection 1 lands
			// at 88 - 30 + 20 = 78, and selection 2 at 98.
			int x1 = ( screenWidth / 2 ) - (explosionImages2[7].getWidth() * 3 / 2) + explosionImages2[7].getWidth() * menuSelection ;
			int img = 7 + menuSelection;

			// Selection 2 uses image 6 instead of 9, because slot 9 is the footer backdrop drawn
			// just above.
			if ( menuSelection == 2 ) {
				img = 6;
			}

			g.drawImage(explosionImages2[img], x1, y, Graphics.TOP | Graphics.LEFT);

			BitmapFont.setFont( 1 );
			BitmapFont.drawString(hudLabels[ 6 + menuSelection], screenWidth / 2, screenHeight - ( BitmapFont.getFontHeight( ) >> 1 ) - 3, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Dialog drawn on top of either screen
		if ( confirmDelete ) {
			// Checked after both layouts so the dialog always paints on top.
			drawDialog( g, 2 );
		}
	}

	/**
	 * Clearing key states before changing stage keeps a held key from acting on the new screen.
	 * repaint followed by serviceRepaints blocks until the new screen has been painted.
	 */
	private void setScreen( int setting ) {
		initialized = false;

		switch( setting ) {
		case 11:
			bulletMax = 0;
			// Both values end as 0, since bulletMax was zeroed first.
			boostLevel = bulletMax;

			break;

		case 13:
			bulletCount2 = 0;
			break;

		default:
			break;
		}

		clearKeyStates();

		stage = setting;

		repaint();
		serviceRepaints();
	}

	// Play MIDI at requested index
	private static void playMidi(int aSoundIndex, int aLoop, Player[] aPlayers) {
		try {
			// Zero or negative requests become -1, which MMAPI treats as looping forever; passing
			// 0 to setLoopCount would throw.
			if (aLoop <= 0) {
				aLoop = -1;
			}

			// Empty slots are skipped quietly, so playback of an unloaded sound does nothing.
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].setLoopCount(aLoop);
				aPlayers[aSoundIndex].start();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiPlay: " + e);
		}
	}

	/**
	 * stop keeps the media position, so a later playMidi resumes where the sound left off rather
	 * than restarting.
	 */
	private static void pauseMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].stop();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiPause: " + e);
		}
	}

	// Stop MIDI at requested index
	private void stopMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			// Skip players that are already closed
			if ( aPlayers[aSoundIndex] != null && aPlayers[aSoundIndex].getState() != Player.CLOSED ) {
				aPlayers[aSoundIndex].stop();
				aPlayers[aSoundIndex].deallocate();

				// Rewind the MIDI after stopping it
				rewindMidi( aSoundIndex, aPlayers );
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiStop: " + e);
		}
	}

	// Close the MIDI player at requested index
	private static void closeMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].close();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiClose: " + e);
		}
	}

	// Reset MIDI so that it starts from the top
	private static void rewindMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].setMediaTime(0);
			}
		}
		catch(Exception e) {
			System.out.println("MIDI (midiSetToBegin): " + e);
		}
	}

	// Mute or unmute all MIDIs
	private void setMute2(boolean aValue, VolumeControl[] aControls) {
		// Unmuting also resets each level to the volume field, so a change to volume takes effect
		// on the next unmute.
		for ( int i = 0; i < aControls.length; i++ ) {
			if ( aControls[i] != null ) {
				try {
					aControls[i].setMute(aValue);

					if ( aValue ) {
						aControls[i].setLevel(0);
					} else {
						aControls[i].setLevel(volume);
					}
				}
				catch(Exception e) {
					System.out.println("MIDI Mute: " + e);
				}
			}
		}
	}

	// Stop and close all MIDIs
	private void stopAllMidi( Player[] aPlayers ) {
		// Slots stay non-null after closing, and stopMidi's CLOSED check skips them if this runs
		// again.
		for (int i = 0; i < aPlayers.length; ++i) {
			if ( aPlayers[i] != null ) {
				stopMidi(i, aPlayers);
				closeMidi(i, aPlayers);
			}
		}
	}

	/**
	 * Creates a player from raw MIDI bytes and realizes it, because MMAPI controls are available
	 * only after realize. The player then gets the current volume. If realize throws, the slot
	 * keeps the new unrealized player and the control slot keeps its old value.
	 */
	private void loadMidi(byte[] aData, int aSoundIndex, Player[] aPlayers, VolumeControl[] aControls) {
		try {
			aPlayers[aSoundIndex] = Manager.createPlayer( new ByteArrayInputStream( aData ), "audio/midi" );
			aPlayers[aSoundIndex].realize();

			// Grab the volume control
			aControls[aSoundIndex] = (VolumeControl)((Controllable)aPlayers[aSoundIndex]).getControl("javax.microedition.media.control.VolumeControl");

			// Update volume control
			if ( aControls[aSoundIndex] != null ) {
				aControls[aSoundIndex].setLevel( volume );
			}
		}
		catch(Exception e) {
			System.out.println("Load MIDI: " + e);
		}
	}

}
