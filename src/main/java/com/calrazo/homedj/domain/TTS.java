/*
 * The constructor starts the engine asynchronously; onInit either flushes the pending list into
 * the engine or marks failure, and queueSpeech decides under the same lock whether to speak now,
 * queue or drop. Queued text keeps its order because the flush and new calls both hold the lock.
 */
package com.calrazo.homedj.domain;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.calrazo.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Spoken feedback over TextToSpeech. Text queued before the engine is ready is kept and spoken
 * once it has started; if the engine fails to start, queued text is dropped.
 */
public class TTS
{
	public interface InitCallback
	{
		void initSuccess(TTS tts);
		void initFail(int reason);
	}

	/**
	 * Guards _pending, _ready and _failed, which are touched both by callers of queueSpeech and by
	 * onInit.
	 */
	private final Object _lock = new Object();
	private final List<String> _pending = new ArrayList<String>();
	private TextToSpeech _engine;
	private boolean _ready = false;
	private boolean _failed = false;

	/**
	 * @param locale language to speak in; null keeps the engine's default
	 */
	public TTS(Context context, final InitCallback callback, final Locale locale)
	{
		_engine = new TextToSpeech(context, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					// Set before the pending text is flushed, so queued text is spoken in this
					// locale.
					if (locale != null)
						_engine.setLanguage(locale);

					synchronized (_lock)
					{
						_ready = true;
						for (String text : _pending)
							speak(text);
						_pending.clear();
					}
					// Called only after the pending text has been handed to the engine.
					if (callback != null)
						callback.initSuccess(TTS.this);
				}
				else
				{
					Logger.Error.Write("TTS.onInit", "Text to speech failed to start: " + status);
					synchronized (_lock)
					{
						_failed = true;
						_pending.clear();
					}
					if (_engine != null)
						_engine.shutdown();
					if (callback != null)
						callback.initFail(status);
				}
			}
		});
	}

	/**
	 * Speaks the text after anything already queued.
	 */
	public void queueSpeech(String text)
	{
		synchronized (_lock)
		{
			// After a failed start neither branch runs, so the text is dropped without notice.
			if (_ready)
				speak(text);
			else if (!_failed)
				_pending.add(text);
		}
	}

	@SuppressWarnings("deprecation")
	private void speak(String text)
	{
		// QUEUE_ADD appends to what the engine is already saying instead of cutting it off; the
		// LOLLIPOP overload takes a params Bundle and an utterance id, both null here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			_engine.speak(text, TextToSpeech.QUEUE_ADD, null, null);
		else
			_engine.speak(text, TextToSpeech.QUEUE_ADD, null);
	}
}
