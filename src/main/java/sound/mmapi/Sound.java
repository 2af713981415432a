/*
 * Drives a set of media players for one sound data set, one SoundPlayer per entry that
 * SoundResources.getHeight reports. setDataIndex must run before the other calls, because it
 * builds the player array they index. play, pause and stop only flag players and set loop counts.
 * tick, called repeatedly, advances volume fades, recounts active players and fires a delayed
 * retry of a pending sound. release closes every underlying Player and drops the array.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.IntMath;
import unnamed.SoundController;
import unnamed.SoundPlayer;
import unnamed.SoundResources;

public class Sound implements SoundController {

		/**
		 * Indexed by resource field 3 of an entry; slots 5 to 8 are never assigned.
		 */
		private static String[] MIME_TYPES;

		private int dataIndex; /* set by setDataIndex() */
		private SoundPlayer[] players;
		private SoundPlayer pendingPlayer;
		/**
		 * Recomputed by each tick as the number of started players, so play sees the count from
		 * the last tick.
		 */
		private int activeCount;
		private boolean muted;
		private int volume;
		/**
		 * Countdown for the pending retry; -1 together with pendingIndex -1 means nothing is
		 * pending.
		 */
		private int retryTicks;
		private int pendingIndex;

		public Sound() {
			this.dataIndex = -1;
			this.volume = 100;
			this.retryTicks = -1;
			this.pendingIndex = -1;
		}
		
		/**
		 * Replaces any previous array without closing its players.
		 */
		public final void setDataIndex(int dataIndex)
		{
			this.dataIndex = dataIndex;
			int h = SoundResources.getHeight(dataIndex);
			players = new SoundPlayer[h];
			for (int i = 0; i < h; i++) {
				players[i] = new SoundPlayer();
				players[i].init(this, dataIndex, i);
			}
		}
		
		/**
		 * Each teardown step swallows its own exception so the later steps still run. The loop
		 * polls every 50 ms until the player leaves STARTED before deallocating.
		 */
		public final void release() {
			if (this.players != null) {
				int length = this.players.length;
				for (int i = 0; i < length; i++) {
					SoundPlayer sp;
					if ((sp = this.players[i]).player != null) {
						try {
							sp.player.stop();
						} catch (Exception ex) {}
						while (sp.player.getState() == Player.STARTED) {
							try {
								Thread.sleep(50L);
							} catch (Exception ex) {}
						}
						try {
							sp.player.deallocate();
						} catch (Exception ex) {}
						if (!sp.noListener) {
							try {
								sp.player.removePlayerListener(sp);
							} catch (Exception ex) {}
						}
						try {
							sp.player.close();
						} catch (Exception ex) {}
						sp.player = null;
					}
					sp.gain = 0;
					sp.fadeTarget = -1;
					sp.fadeStep = 0;
					sp.fadeLevel = 0;
					sp.started = false;
					sp.resume = false;
					this.players[i] = null;
				}
				this.players = null;
			}
		}

		/**
		 * Returns null when creation fails. A failed realize only triggers a garbage collection,
		 * and prefetch is still attempted.
		 */
		public final Player createPlayer(int index) { 
			Player p = null;
          int mimeType = SoundResources.get(dataIndex, index, 3); // index into MIME_TYPES
          int soundIndex = SoundResources.get(dataIndex, index, 0);
          ByteArrayInputStream is = new ByteArrayInputStream(SoundResources.getBytes(soundIndex));
				try {
						p = Manager.createPlayer(is, Sound.MIME_TYPES[mimeType]);
				}
				catch (Exception ex) {}
				if (p == null) {
						return null;
				}
				Sound.realizePlayer(p);
				try {
						p.prefetch();
				}
				catch (Exception ex) {}
				p.setLoopCount(1);
				return p;
		}

		/**
		 * Writes into the existing array, so setDataIndex must have sized it to at least this
		 * height.
		 */
		public final void createPlayers() {
				int h = SoundResources.getHeight(this.dataIndex); // one player per sound entry
				for (int i = 0; i < h; ++i) {
						this.players[i] = new SoundPlayer();
						this.players[i].init(this, this.dataIndex, i);
				}
		}

		private static boolean realizePlayer(Player p) {
				boolean result = false;
				try {
						p.realize();
						result = true;
				}catch (MediaException ex) {
					 System.gc();
				} 
				return result;
		}

		public final void play(int index) {
			if (this.muted) {
				return;
			}
			final SoundPlayer player = this.players[index];
			if (this.activeCount > 0) {
				if (!player.started) {
					// another sound is active: stop it and retry this one after 10 ticks
					this.stop();
					this.retryTicks = 10;
					this.pendingIndex = index;
					return;
				}
				// A started player is replayed only if pause marked it resumable; otherwise it is
				// already playing and the call is ignored.
				if (!player.resume) {
					return;
				}
			}
			player.setVolume(this.volume);
			player.play();
		}

		private void clearPending() {
	        this.pendingIndex = -1;
	        this.retryTicks = -1;
	    }

		public final void resetPlayer(int index) {
				this.players[index].reset();
		}

		/**
		 * resume true makes tick hold the player with pauseAndHold, not stop it, once its fade
		 * reaches zero.
		 */
		public final void pause() {
				for (int i = 0, length = this.players.length; i < length; ++i) {
					SoundPlayer player;
					if ((player = this.players[i]).started) {
						player.resume = true;
						player.setLoopCount(-1);
				}
			}
		}

		/**
		 * Clears resume so that tick stops each started player at the end of its fade, and cancels
		 * any pending retry.
		 */
		public final void stop() {
				if(players != null) {
					int i = 0, s = this.players.length;
					while (i < s)
					{
						final SoundPlayer p;
						if ((p = this.players[i]).started)
						{
							p.resume = false;
							p.setLoopCount(-1);
						}
						i++;
					}
				}
				this.clearPending();
		}

		/**
		 * Out-of-range or negative indices are ignored. The pending retry is cancelled only if it
		 * targets this index.
		 */
		public final void stop(int index) {
			if (this.players != null && index >= 0) {
				if (index < this.players.length) {
					final SoundPlayer p;
					if ((p = this.players[index]).started) {
						p.setLoopCount(-1);
					}
					if (p == null) {
						this.pendingPlayer = null;
					}
					if (this.pendingIndex == index) {
						this.clearPending();
					}
				}
			}
		}
		
		/**
		 * Stops only on the change from unmuted to muted. While muted, play returns at once.
		 */
		public final void setMute(boolean mute) {
				if (mute && !this.muted) {
						this.stop();
				}
				this.muted = mute;
		}

		public final void stopAllPlayers() {
				if (this.players != null) {
						for (int i = 0, length = this.players.length; i < length; ++i) {
								this.players[i].stop();
						}
						this.pendingPlayer = null;
				}
		}

		public final void tick() {
				if (this.dataIndex < 0) {
						return;
				}
				// For example, fadeLevel 1000 with fadeStep 50 clamps to 1024, which ends the fade
				// at full level. fadeLevel 80 with fadeStep -100 clamps to 0, which pauses or
				// stops the player.
				for (int length = this.players.length, i = this.activeCount = 0; i < length; ++i) {
						final SoundPlayer player;
						if ((player = this.players[i]).started) {
								// advance the fade; a finished fade-out pauses or stops the player
								if (player.started && player.fadeStep != 0) {
										player.fadeLevel = IntMath.clamp(player.fadeLevel + player.fadeStep, 0, 1024);
										if (player.fadeLevel <= 0 || player.fadeLevel >= 1024) {
												player.fadeStep = 0;
												if (player.fadeLevel <= 0) {
														if (player.resume) {
																player.pauseAndHold();
														}
														else {
																player.stop();
														}
												}
										}
										player.applyVolume();
								}
								++this.activeCount;
						}
						else if (player == null) {
								this.pendingPlayer = null;
						}
				}
				// play sets retryTicks to 10, so the retry fires on the tenth tick after it. If a
				// sound is still active then, play schedules a new retry.
				if (this.pendingIndex >= 0 && --this.retryTicks == 0) {
						final int p = this.pendingIndex;
						this.clearPending();
						this.play(p);
				}
		}

	    static {
	        // Entry 3 is assigned after entry 4. The order of assignment does not affect the
	        // table.
	        Sound.MIME_TYPES = new String[13];
	        Sound.MIME_TYPES[0] = "audio/midi";
	        Sound.MIME_TYPES[1] = "audio/x-mid";
	        Sound.MIME_TYPES[2] = "audio/sp-midi";
	        Sound.MIME_TYPES[4] = "audio/amr";
	        Sound.MIME_TYPES[3] = "audio/x-wav";
	        Sound.MIME_TYPES[9] = "audio/mpeg";
	        Sound.MIME_TYPES[10] = "audio/x-caf";
	        Sound.MIME_TYPES[11] = "audio/x-vag";
	        Sound.MIME_TYPES[12] = "audio/ogg";
	    }
}
