/*
 * Connects an Android activity to the native library "mandreeljni", which this class loads and
 * then drives through init, per-frame step, pause and resume calls, while static helpers give file
 * storage, HTTP requests, image downloads, texture upload and app exit. Touch events, downloaded
 * images and HTTP results are produced on other threads and held in three queues, each locked on
 * itself, and only mandreel_run drains them, right after the native step, so their native
 * callbacks run on the thread that runs mandreel_run. sSyncObj serializes the native init, step,
 * pause and resume calls. A separate high-priority thread pulls mixed PCM from native code into an
 * AudioTrack, and a small state manager pauses it while the activity is paused or the screen is
 * locked. mandreel_setactivity must be called before any helper that uses my_activity, and
 * mandreel_init before mandreel_run.
 */
package com.android.mandreeljni;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class MandreelJNILib {
	
	/**
	 * Runs when the class is first initialized, so the library is loaded before any native method
	 * below can be called.
	 */
	static
	{
		System.loadLibrary("mandreeljni");
	}
	
	private static native int bitmaploadresponseok (int _tex_id, byte[] _data);
	public static native void native_threadEntry(int command);
	public static native int getglesversion();
	public static native int mandreeldestroycontext();
	public static native int mandreelaudiomix(short[] pcmout, int num_packets);
	private static native void init(int width, int height, String packageName, String apkPath, int assetOffset, int audioOffset, String internalDir);
	private static native void restoreglcontext();
	/**
	 * One pointer sample, queued by AddTouches and replayed into sendTouch by mandreel_run.
	 */
	private static class TouchEvent {
		public int action, id;
		public float x, y;
	}
	private static native int sendTouch (int action, int id, float x, float y);
	private static native int sendKeyBack ();
	private static native void step();
	private static native void mandreelonpause();
	private static native void mandreelonresume();
	private static native int xhrresponse(int _xhr_id, int _response_code, int _response_size, byte[] _data);
	private static native int xhrprogress(int _xhr_id, int _total_size, int _offset_size);
	private static Activity my_activity = null;
	/**
	 * Filled on the input thread and drained in mandreel_run; both sides lock this queue object
	 * itself.
	 */
	private static Queue<TouchEvent> m_touchEvents = new LinkedList<TouchEvent>();
	/**
	 * Guards the native init, step, pause and resume calls; GetSyncObj exposes it so other code
	 * can hold the same lock around native calls.
	 */
	private static Object sSyncObj = new Object();
	public static Object GetSyncObj() { return sSyncObj; }
	
	/**
	 * For ACTION_MOVE every pointer's batched history samples are queued oldest first, followed by
	 * its current position, pointer by pointer; e.g. 2 pointers with 3 history samples each queue
	 * 8 events. Any other action queues only the pointer at getActionIndex.
	 */
	public static void AddTouches(MotionEvent eventm) {

		// Get the event masked action
		int action = eventm.getActionMasked();
		// Check event action code
		if (action == MotionEvent.ACTION_POINTER_DOWN ||
				action == MotionEvent.ACTION_DOWN) {
			// A new touch clears both the paused and screen-locked flags, so audio resumes even if
			// no user-present broadcast arrived.
			MandreelAudioStateManager.onTouch();
		}

		synchronized (m_touchEvents) {
			
			if (action == MotionEvent.ACTION_MOVE) {

				// Get the amount of pointer and history data can be collected, at the same time
				int pointerCount = eventm.getPointerCount();
				for (int i = 0; i < pointerCount; i++) {
					// Get the amount of history data can be collected
					int historySize = eventm.getHistorySize();
					for (int j = 0; j < historySize; j++) {
						
						TouchEvent aux = new TouchEvent();
						aux.action = action;
						aux.id = eventm.getPointerId(i);
						aux.x = eventm.getHistoricalX(i, j);
						aux.y = eventm.getHistoricalY(i, j);
						m_touchEvents.add(aux);
					}
					TouchEvent aux = new TouchEvent();
					aux.action = action;
					aux.id = eventm.getPointerId(i);
					aux.x = eventm.getX(i);
					aux.y = eventm.getY(i);
					m_touchEvents.add(aux);
				}	    	    
			}else{
				
				// To handle multiple touch
				int pointer = eventm.getActionIndex();

				TouchEvent aux = new TouchEvent();
				aux.action = action;
				aux.id = eventm.getPointerId(pointer);
				aux.x = eventm.getX(pointer);
				aux.y = eventm.getY(pointer);
				m_touchEvents.add(aux);
			}
		}		
	}
	
	/**
	 * Every helper that uses my_activity depends on this having been called first.
	 */
	public static void mandreel_setactivity(Activity new_activity) {
		my_activity = new_activity;
	}

	static public Activity mandreel_getactivity(){
		return my_activity;
	}
	
	/**
	 * Does not finish the activity; it starts the home screen as a new task, which sends the app
	 * to the background.
	 */
	public static void QuitApp(){
		Intent intent = new Intent(Intent.ACTION_MAIN);	    
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    my_activity.startActivity(intent);
	}
	
	/**
	 * Decodes encoded image bytes and uploads them to level 0 of the currently bound
	 * GL_TEXTURE_2D, so it must run on a thread whose GL context is current.
	 */
	public static void upload_image(byte[] imageData) {
	    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * The arguments are copied into finals for the runnable, and the AsyncTask is created and
	 * started on the UI thread. The result comes back through m_xhr_responses on a later
	 * mandreel_run. Mode 0 is a GET with progress, 3 is DELETE, 2 is PUT and any other value is
	 * POST; _headers holds name/value pairs.
	 */
	public static void xhr_send(int _xhr_id,String _url,int _mode,byte[] _data,String[] _headers) {
		final int xhr_id = _xhr_id;
		final String url = _url;
		final int mode = _mode;
		final byte[] data = _data;
		final String[] headers = _headers;
		my_activity.runOnUiThread(new Runnable() {  
		    public void run() {        		
		    	MandreelXhr xhr = new MandreelXhr(xhr_id,mode,data,headers);
				xhr.execute(url);
		    }
		});
	}
	
	/**
	 * Same UI-thread hand-off as xhr_send; the result is queued as an XHRImage with null data when
	 * the download fails.
	 */
	public static void load_bitmap_url(String _url,int _tex_id) {
		final String url = _url;
		final int tex_id = _tex_id;
		my_activity.runOnUiThread(new Runnable() {  
		    public void run() {        		
		    	ImageDownloader downloader = new ImageDownloader(tex_id);
				downloader.execute(url);
		    }
		});
	}

	/**
	 * Replaces the private file with the first _data_size bytes of _data; returns _data_size on
	 * success and 0 on any exception.
	 */
	public static int save_data(String _filename,byte[] _data,int _data_size)
	{
		int bytesread = 0;
		try {
				FileOutputStream outputStream;
				outputStream = my_activity.getApplication().openFileOutput(_filename, Application.MODE_PRIVATE);
				outputStream.write(_data, 0, _data_size);
				outputStream.close();
				bytesread = _data_size;
		}
		catch (Exception ex) {
			Log.e("JAVA_DEBUGGING","Exception while reading in saved data");
			ex.printStackTrace();
		}
		return bytesread;
	}
	
	/**
	 * Returns 0 when the file was deleted and -1 otherwise, including when it did not exist.
	 */
	public static int delete_file(String _filename)
	{
		boolean check = my_activity.getApplication().deleteFile(_filename);
		if(check == true)
			return 0;
		else
			return -1;
	}
	
	/**
	 * Copies in BUFFER_SIZE chunks until read returns -1 and returns the byte total; neither
	 * stream is closed here.
	 */
	private static long copy(final InputStream from, final OutputStream to)
	    throws IOException {
	    byte[] buf = new byte[BUFFER_SIZE];
	    long total = 0;
	    while (true) {
	        int r = from.read(buf);
	        if (r == -1) {
	          break;
	        }
	        to.write(buf, 0, r);
	        total += r;
	      }
	      return total;
		  
	}
	
	private static byte[] toByteArray(final InputStream inputStream) throws IOException {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    copy(inputStream, out);
	    return out.toByteArray();
	}
		
	/**
	 * Finds a saved file's size by reading it fully into memory; e.g. a 10000-byte file is read as
	 * 4096 + 4096 + 1808 and 10000 is returned. Any failure, such as a missing file, returns -1.
	 */
	public static int available_data(String _filename)
	{
		int ret_value = -1;
	    try {
				FileInputStream inputStream;
				inputStream = my_activity.getApplication().openFileInput(_filename);
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				DataInputStream dis = new DataInputStream(bis);
				byte[] file_content = toByteArray(dis);
				dis.close();
				ret_value = file_content.length;
		}
		catch (Exception ex) {
		}
		return ret_value;
	}
	
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Registers the screen-state receiver, finds where two assets start inside the APK, picks the
	 * internal directory with a trailing slash, calls native init under sSyncObj and starts the
	 * audio thread once.
	 */
	public static void mandreel_init(int width,int height) {
		String PACKAGE_NAME = my_activity.getApplicationContext().getPackageName();
		long offset_audio = 0;
		
		try{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			BroadcastReceiver mReceiver = new ScreenStateReceiver();
			my_activity.registerReceiver(mReceiver, filter);

			// Receiver registration and this lookup share one try, so a failure in either leaves
			// offset_audio at 0; openFd only succeeds for assets stored uncompressed.
			AssetFileDescriptor afd = my_activity.getApplicationContext().getAssets().openFd("chanka2.mp3");
			offset_audio = afd.getStartOffset();
			afd.close();
		}
		catch(Exception e){
		}
		
		String internal_dir = "";

		ApplicationInfo ai = my_activity.getApplicationContext().getApplicationInfo();
		File filesDir = my_activity.getApplicationContext().getFilesDir();
		
		// Prefers getFilesDir, creating it if needed, and falls back to dataDir plus "/files/".
		if (filesDir != null && (filesDir.exists() || filesDir.mkdirs())) {
			internal_dir = filesDir.getAbsolutePath()+"/";
		}else{
			internal_dir = ai.dataDir+"/files/";
		}
		
		// If this asset cannot be opened, the catch calls init with a null APK path and both
		// offsets 0, keeping the size and directory.
		try{
			Context mycontext = my_activity.getApplicationContext();
			AssetFileDescriptor afd = mycontext.getAssets().openFd("chanka.mp3");
			long offset = afd.getStartOffset();
			afd.close();
	
			String apkPath = mycontext.getApplicationInfo().sourceDir;
			synchronized (sSyncObj) {
				// The long offsets are narrowed to int to match the native signature.
				init(width,height,PACKAGE_NAME,apkPath,(int)offset,(int)offset_audio,internal_dir);
			}
		}catch(Exception e){
			synchronized (sSyncObj) {
				init(width,height,PACKAGE_NAME,null,0,0,internal_dir);
			}
		}
		
		// Only the first call creates the audio thread; later calls keep the running one.
		if (m_audio == null) {
			m_audio = new MandreelAudio();
			m_audio.StartThread();
		}
	}
	public static void mandreel_restore_glcontext() {
		restoreglcontext();
	}
	
	// this function will give control to the native side
	public static void mandreel_run() {
		
	    // One native step runs first, then images, HTTP results and touches are delivered in that
	    // order; anything queued during the step waits for the next call.
	    synchronized(sSyncObj){
			step();
	    }
		// call xhr response
		synchronized (m_xhr_images) {
			while (!m_xhr_images.isEmpty()) {
				// item.data is null when the download failed.
				XHRImage item = m_xhr_images.poll();
				
				bitmaploadresponseok(item.tex_id,item.data);
			}
		}
		synchronized (m_xhr_responses) {
			while (!m_xhr_responses.isEmpty()) {
				XHRResponse item = m_xhr_responses.poll();
				// Progress items carry the total and offset; final items carry the status, size
				// and body.
				if (!item.is_progress)
				    xhrresponse(item.xhr_id,item.response_code,item.response_size,item.data);
				else
					xhrprogress(item.xhr_id,item.progress_size,item.progress_offset);
			}
		}
		// dispatch touchs
		synchronized (m_touchEvents) {
			while (!m_touchEvents.isEmpty()) {
				TouchEvent te = m_touchEvents.poll();
				
				sendTouch (te.action,te.id,te.x,te.y);
				
			}
	    }
	}
	
	// this function will read saved data
	public static int read_data(String _filename,byte[] _data,int _data_size)
	{
		// Does a single read of at most _data_size bytes and returns its count, which may be less
		// than the file size; an empty file gives -1 from read, and any exception gives 0.
		int bytesread = 0;
		try {
			    FileInputStream inputStream;
				inputStream = my_activity.getApplication().openFileInput(_filename);
				bytesread = inputStream.read(_data, 0, _data_size);
				inputStream.close();
		}
		catch (Exception ex) {
			Log.e("JAVA_DEBUGGING","Exception while reading in saved data");
			ex.printStackTrace();
		}
		return bytesread;
	}

	/**
	 * Audio is paused before the native side is told, and the native call takes sSyncObj so it
	 * never overlaps a step.
	 */
	public static void onPause() {
		MandreelAudioStateManager.onPause();
	    synchronized(sSyncObj){
	    	mandreelonpause();
	    }
	}

	public static void onResume() {
		MandreelAudioStateManager.onResume();
	    synchronized(sSyncObj){
	    	mandreelonresume();
	    }
	}

	// The back key is forwarded to the native side
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key goes to native code; it returns false for it and true for every other
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendKeyBack();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Finishing the activity and ending the process are posted to the UI thread.
	 */
	public static void MandreelExit() {
		
		my_activity.runOnUiThread(new Runnable() {
		    public void run() {  
		        	my_activity.finish();
		        	System.exit(0);
		    }
		});
	}
	
	/**
	 * Owns the streaming thread and its AudioTrack. workingLock is held for each mix-and-write
	 * pass and guards mAudioPaused; PauseAudio and ResumeAudio take haltingLock, then workingLock.
	 */
	private static class MandreelAudio {
		Thread mStreamThread = null;
		AudioTrack mTrack = null;
		boolean mStopThread = false;
		boolean mAudioPaused = false;
		Object workingLock = new Object();
		Object haltingLock = new Object();
		final Runnable mStreams = new Runnable() {
	        public void run() {
	        	
	        	// With a minimum of 8192 bytes, buffer_shorts is 4096, the track gets 4096*2*2 =
	        	// 16384 bytes, twice the minimum, and each pass mixes 2048 stereo frames.
	        	int min_buffer_bytes= AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
               
		        
	        	int buffer_shorts = min_buffer_bytes / 2; // 2 bytes per short

				short buffer_prepare[] = new short[buffer_shorts];

	        	// this will create AudioTrack mTrack
				try {
		    		mTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC, 
							44100,
							AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
							AudioFormat.ENCODING_PCM_16BIT, 
			 				buffer_shorts * 2 * 2,  
			 				AudioTrack.MODE_STREAM
	        		);
				} catch (Exception e) {
		        	mTrack = null;
				} 
				
				// If the track could not be created the loop is skipped and the thread ends
				// without producing audio.
				if (mTrack != null)
				
				while (mStopThread == false) {
					synchronized(workingLock) {
						
						if (mAudioPaused == true) {
							
							try {
								// The 5 s wait releases workingLock, so PauseAudio and ResumeAudio
								// need not wait it out, and ResumeAudio ends it early.
								workingLock.wait(5000);
							} catch (InterruptedException e) {
							}
							
						} else {
							// Skips mixing while the track is still paused although mAudioPaused
							// is clear, re-checking on the next pass.
							if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
								continue;
							}
		
							// One stereo frame is two shorts, so the frame count is half the
							// buffer; mandreelaudiomix returns frames, and samples*2 shorts are
							// written, e.g. 2048 frames give 4096 shorts.
							int n_packets = buffer_shorts/2;
							int samples = mandreelaudiomix( buffer_prepare, n_packets );
							boolean stopped = (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING);
	
							// When the track is not playing it is started here; if that fails the
							// mixed buffer is dropped and the thread sleeps 5 s while still
							// holding workingLock.
							if (stopped == true) {
								boolean go = true;
								try{
									mTrack.play();
								} catch (Exception e) {
									go = false;
								}
								if (go == true)
									if(mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
										stopped = false;
									}
								
								// back off while playback could not be started
								if (stopped == true) {
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
									}
								}
							}
							
							// In stream mode write blocks until the track has room, which paces
							// this loop to playback speed.
							if (stopped == false && samples > 0) {
								mTrack.write( buffer_prepare, 0, samples * 2 ); // it returns number of shorts
							}
						}
					}
			    	    	
	    	    	// lets PauseAudio/ResumeAudio take the locks between iterations
					synchronized(haltingLock) {
						
					}
				}

				// After a stop request the track is flushed and stopped unless already stopped.
				if (mTrack != null) {
					if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
						mTrack.flush();
				        mTrack.stop();
					} 
				}
	        }
	    };
	    
	    /**
	     * Returns at once if already paused. Because the stream thread holds workingLock during a
	     * pass, this waits for the current mix and write to finish before pausing the track.
	     */
	    void PauseAudio() {
	    	if (mAudioPaused	== true)
	    		return;
				    	
	    	synchronized(haltingLock) {
		    	synchronized(workingLock) {
		    		mAudioPaused = true;
		    		if (mTrack != null) {
			    		if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					        mTrack.pause();
			    		}
		    		}
		    	}
	    	}
	    }
	    
	    /**
	     * notifyAll ends the stream thread's 5 s paused wait early so mixing restarts promptly.
	     */
	    void ResumeAudio() {
	    	if (mAudioPaused	== false)
	    		return;
	    	
	    	synchronized(haltingLock) {
		    	synchronized(workingLock) {
		    		mAudioPaused = false;
		    		workingLock.notifyAll();
		    		if (mTrack != null) {
			    		if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
				        	mTrack.play();
			    		} 
		    		}
		    	}
	    	}
	    }
	
	    /**
	     * Starts the stream thread only if none exists; the track is created inside that thread.
	     */
	    void StartThread() {
	    	if (mStreamThread == null) {
	    		// mTrack is created by the mStreams runnable

	    		mStopThread = false;
	
	    		mStreamThread = new Thread(mStreams);
	    		mStreamThread.setPriority(Thread.MAX_PRIORITY);
	    		mStreamThread.start();
	    	}
	    }
	
	    /**
	     * Sets the stop flag and joins; the join can take up to about 5 s if the thread is in its
	     * paused wait or start back-off.
	     */
	    void StopThread() {
	    	if (mStreamThread != null) {
	    		mStopThread = true;
	    		try {
	    			mStreamThread.join();
	    		} catch(Exception ex) {
	    			ex.printStackTrace();
	    		}
	    		mStreamThread = null;
	    	}
	    }
	}

	/**
	 * Audio is paused while either flag is set; e.g. screen off then activity resume leaves
	 * m_screenLocked true, so audio stays paused until user-present or a touch.
	 */
	private static class MandreelAudioStateManager {

		private static boolean m_isPaused = false;
    	private static boolean m_screenLocked = false;
    	
    	private static boolean ShouldBePaused() {
    		return (m_isPaused || m_screenLocked);
    	}
    	
    	/**
    	 * Before mandreel_init creates m_audio the flags are only recorded; a new audio thread
    	 * starts unpaused and picks up the flags on the next state event.
    	 */
    	private static void UpdateState() {
        	if (m_audio != null) {
	    		if (ShouldBePaused() == true) {
	    			m_audio.PauseAudio();
	    		} else {
	    			m_audio.ResumeAudio();
	    		}
        	}
    	}
    	
    	public static void onTouch() {
    		m_isPaused = false;
    		m_screenLocked = false;
    		UpdateState();
    	}
    	
    	public static void onPause() {
    		m_isPaused = true;
    		UpdateState();
    	}
    	
    	public static void onResume() {
    		// m_screenLocked is left as is so that re-locking keeps working
    		m_isPaused = false;
    		UpdateState();
    	}
    	
    	public static void onRecieveScreenOff() {
    		m_screenLocked = true;
    		UpdateState();
    	}
    	
    	public static void onRecieveUserPresent() {
    		m_screenLocked = false;
    		UpdateState();
    	}
	}

	/**
	 * Created once by mandreel_init and shared by the state manager.
	 */
	private static MandreelAudio m_audio = null;

	// for screen locking/unlocking
	public static class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Registered for screen-on too, but only screen-off sets the lock and only user-present,
         * sent after unlock, clears it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	MandreelAudioStateManager.onRecieveScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            	MandreelAudioStateManager.onRecieveUserPresent();
            }
        }
	}

	/**
	 * is_progress selects which fields apply: final results use response_code, response_size and
	 * data (null on failure), progress items use progress_size and progress_offset.
	 */
	public static class XHRResponse
	{
		int xhr_id;
		int response_code;
		int response_size;
		int progress_size;
		int progress_offset;
		byte[] data;
		boolean is_progress;
		
		public XHRResponse (int _xhr_id,int _response_code,int _response_size,byte[] _data) {
			xhr_id = _xhr_id;
			response_code = _response_code;
			response_size = _response_size;
			data = _data;
			is_progress = false;
		}
		public XHRResponse (int _xhr_id,int _total_size,int _offset_size) {
			xhr_id = _xhr_id;
			progress_size = _total_size;
			progress_offset = _offset_size;
			is_progress = true;
		}
	}
	
	/**
	 * data holds the raw downloaded bytes, or null when the download failed.
	 */
	public static class XHRImage
	{
		public int tex_id;
		public byte[] data;
		
		public XHRImage (int _tex_id,byte[] _data) {
			tex_id = _tex_id;
			data = _data;
		}
	}
	
	/**
	 * Filled from AsyncTask worker threads and drained by mandreel_run; each is locked on itself.
	 */
	public static Queue<XHRImage> m_xhr_images = new LinkedList<XHRImage>();
	public static Queue<XHRResponse> m_xhr_responses = new LinkedList<XHRResponse>();
	
    /**
     * Performs one HTTP request per instance on an AsyncTask worker; each path ends by queuing
     * exactly one final XHRResponse, with progress items before it in mode 0.
     */
    private static class MandreelXhr extends AsyncTask<String, Integer, Integer> {
        public int m_xhr_id;
		public int m_mode;
        public byte[] m_data;
        final String[] m_headers;

		public MandreelXhr(int _xhr_id,int _mode,byte[] _data,String[] _headers) {
		    super();
        	m_xhr_id = _xhr_id;
			m_mode = _mode;
			m_data = _data;
			m_headers = _headers;
		}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Integer doInBackground(String... data) {
	        HttpURLConnection httpCon = null;
	        try {
	    		URL url = new URL(data[0]);
				int xhr_id = m_xhr_id;
		        
				httpCon = (HttpURLConnection) url.openConnection();
				
				// adding headers
				for (int header_counter=0;header_counter<m_headers.length;header_counter+=2)
				{	
					httpCon.setRequestProperty(m_headers[header_counter],m_headers[header_counter+1]);
				}
				
				// Modes 0 and 3 send no body; mode 3 uses DELETE, and only mode 0 reads the
				// content length and reports progress.
				if((m_mode == 0) || (m_mode == 3)){
					if(m_mode == 3)
						httpCon.setRequestMethod("DELETE");
					// getResponseCode sends the request; a non-200 status is queued with size 0
					// and null data.
					if (httpCon.getResponseCode() != 200) {
						
						synchronized (m_xhr_responses) {
							m_xhr_responses.add(new XHRResponse(xhr_id,httpCon.getResponseCode(),0,null));
						}
						
						return 0;
					}
					InputStream in = httpCon.getInputStream();
					ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
					int content_length = 0;
					if(m_mode == 0)
						content_length = httpCon.getContentLength();
					byte[] buf = new byte[512];
					int unreported_len = 0;
					int total_len = 0;
					int len;
					while ((len = in.read(buf)) != -1) {
						total_len += len;
						unreported_len += len;
						// report progress about every 32 KB
						if((m_mode == 0) && (unreported_len > 32768)){
							unreported_len -= 32768;
							synchronized (m_xhr_responses) {
								m_xhr_responses.add(new XHRResponse(xhr_id,content_length,total_len));
							}
						}
						tmpOut.write(buf, 0, len);
					} 
		            
					tmpOut.close();
					in.close();
		            
		            synchronized (m_xhr_responses) {
						m_xhr_responses.add(new XHRResponse(xhr_id,200,tmpOut.size(),tmpOut.toByteArray()));
		            }
				
				}else{
			        // Other modes send m_data as the request body, as PUT for mode 2 and POST
			        // otherwise.
			        httpCon.setDoOutput(true);
					if(m_mode == 2){
						Log.w("Image", String.format("  reading url %s put\n",data[0]));
						httpCon.setRequestMethod("PUT");
					}else{
						Log.w("Image", String.format("  reading url %s post\n",data[0]));
						httpCon.setRequestMethod("POST");
					}

					DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());
					out.write(m_data, 0, m_data.length);
					out.flush();
					out.close();
					
					// The body is read before the status is checked; for error statuses
					// getInputStream throws and the request ends in the catch with code 10.
					InputStream in = httpCon.getInputStream();

					ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
					
					byte[] buf = new byte[512];
					
					int len;
					while ((len = in.read(buf)) != -1) {
						tmpOut.write(buf, 0, len);
					} 
					tmpOut.close();
					in.close();
					
					if (httpCon.getResponseCode() != 200) {
						Log.w("Image", String.format("  error reading url %s,%d\n",data[0],httpCon.getResponseCode()));
						synchronized (m_xhr_responses) {
							m_xhr_responses.add(new XHRResponse(xhr_id,httpCon.getResponseCode(),0,null));
						}
						return 0;
					}

					synchronized (m_xhr_responses) {
						m_xhr_responses.add(new XHRResponse(xhr_id,200,tmpOut.size(),tmpOut.toByteArray()));
					}
					return 0;
				}
            } catch(Exception ex) {
            	// Any exception disconnects and queues code 10 with size 0 and null data; the task
            	// returns 1.
            	if (httpCon != null)
            		httpCon.disconnect();
            	synchronized (m_xhr_responses) {
            		m_xhr_responses.add(new XHRResponse(m_xhr_id,10,0,null));
				}
               return 1;
            }
	        return 0;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... a) {
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}
	

    /**
     * Downloads one URL with a plain GET and queues its raw bytes under m_tex_id; a non-200 status
     * or any exception queues null data instead.
     */
    private static class ImageDownloader extends AsyncTask<String, Integer, Integer> {
        public int m_tex_id;
        
		public ImageDownloader(int _tex_id) {
		    super();
        	m_tex_id = _tex_id;
		}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Integer doInBackground(String... params) {
	        HttpURLConnection httpCon = null;
	        try {
	            URL url = new URL(params[0]);
				byte[] bitmapData;
		        
				httpCon = (HttpURLConnection) url.openConnection();
				if (httpCon.getResponseCode() != 200) {
	                throw new Exception("Failed to connect");
	            }
		    		
				InputStream in = httpCon.getInputStream();
				ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
				
				byte[] buf = new byte[512];
				
				int len;
				while ((len = in.read(buf)) != -1) {
				    tmpOut.write(buf, 0, len);
				}
				
				tmpOut.close();
				in.close();
				
				bitmapData = tmpOut.toByteArray();
				
				synchronized (m_xhr_images) {
					m_xhr_images.add(new XHRImage(m_tex_id,bitmapData));
					
				}
				
            } catch(Exception ex) {
            	if (httpCon != null)
            		httpCon.disconnect();
            	synchronized (m_xhr_images) {
	        		m_xhr_images.add(new XHRImage(m_tex_id,null));
				}
               return 1;
            }
	        return 0;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... a) {
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	
	    }

	    @Override
	    protected void onCancelled() {
	    }

	}
	
}
