/*
 * Track models one music track. Its metadata fields are filled either from server responses
 * (TrackService) or, by column position, from cursor rows. Local download state (length,
 * downloaded bytes, quality, pinned flag, file path) sits in nullable fields that lazy getters
 * load from the tracks table through static compiled statements. Update, UpdateDownloaded and
 * DeleteLocalFile write that state back. LocalFile and GetStreamingFormat derive the on-disk name,
 * and IsDownloaded compares the existing file against the requested quality and gain, deleting it
 * on mismatch. GetCursor turns server lists into ArrayCursor rows whose column order
 * FillFromViewRow reads back.
 */
package com.calrazo.homedj.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.StorageNotAvailableException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.TrackService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

public class Track implements Serializable, ISelectable {
	private static final long serialVersionUID = -359243733061548014L;

	public long id;
	public String n; // title
	public int i; // track number
	public int d; // duration
	public int b; // bitrate
	public int LocalBitrate;
	public String t; // type
	public String uid; // guid
	public int aid; // album id
	public String an; // album name
	public long ah; // album hash
	public int y; // year
	public int pid; // artist id
	public String pn; // artist name
	public String g; // genre
	public int gid; // genre id
	public int dn;

	/**
	 * These nullable fields and _isDownloaded and _isPinned below use null to mean "not read from
	 * the database yet"; the getters fill them on first use, and any code that assigns them stops
	 * later database reads.
	 */
	private Long _length;
	private QualityEnum _quality;
	private Long _downloadedBytes;
	
	/**
	 * Cached path string; get_LocalPath only queries the database while this is null.
	 */
	public String _localPath;
	private Boolean _isDownloaded;
	private Boolean _isPinned;
	private boolean _isSelected;
	/**
	 * Cached gain loaded by getReplayGain or set by setReplayGain.
	 */
	private ReplayGain _replayGain;
	
	/**
	 * The order here fixes the positions that GetCursor writes in addRow and FillFromViewRow
	 * reads; indexes 15 to 19 hold local download state and are optional for FillFromViewRow.
	 */
	private static String[] VIEW_SELECTION = new String[] {
			"_id", //0
			"song_s", //1
			"tracknum_v", //2
			"seconds_v",//3
			"bitrate_v",//4
			"type_s", //5
			"genre_s", //6
			"guid", //7
			"album_id", //8
			"album_name", //9
			"album_hash", //10
			"year_v", //11
			"artist_id", //12
			"artist_name", //13
			"genre_id", //14
			"length_v",//15
			"quality_v", //16
			"local_bitrate", //17
			"downloaded_f", //18 flag
			"downloaded_v" //19
	};	
	
	/**
	 * These setters change only the in-memory cache; the values reach the database through Update
	 * or UpdateDownloaded.
	 */
	public void set_Quality(QualityEnum value) {
		_quality = value;
	}	
	
	public void set_DownloadedBytes(long value) {
		_downloadedBytes = value;
	}

	public void set_Length(long value) {
		_length = value;
	}

	public void set_IsDownloaded(Boolean value) {
		_isDownloaded = value;
	}
	
	/**
	 * Compiled once, on first use, then shared by every Track instance; each call rebinds the id
	 * before querying.
	 */
	private static SQLiteStatement _downloadedBytes_stmt;
	/**
	 * Returns the cached count or reads downloaded_v once; a missing row or any error gives null
	 * from the callback, which is turned into 0 and cached, so the read is not retried.
	 */
	public long get_DownloadedBytes() {
		if (_downloadedBytes == null) {
			_downloadedBytes = DB.Execute("Track:get_downloaded bytes", new OnDbExecute<Long>() {
				@Override
				public Long run(SQLiteDatabase db) {
					try {
						if (_downloadedBytes_stmt == null) {
							_downloadedBytes_stmt = db
									.compileStatement("SELECT downloaded_v"
											+ " FROM " + DB.TABLE_TRACKS
											+ " WHERE track_id=?");
							
						}
						_downloadedBytes_stmt.bindLong(1, id);

						// simpleQueryForLong throws SQLiteDoneException when no row matches
						// track_id, which is why that case returns null instead of being logged.
						return _downloadedBytes_stmt.simpleQueryForLong();
					} catch (SQLiteDoneException ex) {
						return null;
					} catch (Throwable e) {
						Logger.Error.Write(e);
						return null;
					}
				}
			});
			if (_downloadedBytes == null) {
				_downloadedBytes = 0L;
			}
		}
		return _downloadedBytes;
	}

	private static SQLiteStatement _length_stmt;
	/**
	 * Same lazy pattern as get_DownloadedBytes, for length_v; a missing row caches 0.
	 */
	public long get_Length() {
		if (_length == null) {
			_length = DB.Execute("Track:get_length", new OnDbExecute<Long>() {
				@Override
				public Long run(SQLiteDatabase db) {
					try {
						if (_length_stmt == null) {
							_length_stmt = db.compileStatement("SELECT length_v"
											+ " FROM " + DB.TABLE_TRACKS
											+ " WHERE track_id=?");
						}
						_length_stmt.bindLong(1, id);

						return _length_stmt.simpleQueryForLong();
					} catch (SQLiteDoneException ex) {
						return null;
					} catch (Throwable e) {
						Logger.Error.Write(e);
						return null;
					}
				}
			});
			if (_length == null) {
				_length = 0L;
			}
		}
		return _length;
	}

	private static SQLiteStatement _quality_stmt;
	/**
	 * quality_v holds the enum's integer value, converted back through QualityEnum.valueOf; no row
	 * or an error caches Unknown.
	 */
	public QualityEnum get_Quality() {
		if (_quality == null) {
			Integer value = DB.Execute("Track:get_quality", new OnDbExecute<Integer>() {
				@Override
				public Integer run(SQLiteDatabase db) {
					try {
						if (_quality_stmt == null) {
							_quality_stmt = db.compileStatement("SELECT quality_v"
											+ " FROM " + DB.TABLE_TRACKS
											+ " WHERE track_id=?");
						}
						_quality_stmt.bindLong(1, id);

						return (int)_quality_stmt.simpleQueryForLong();
					} catch (SQLiteDoneException ex) {
						return null;
					} catch (Throwable e) {
						Logger.Error.Write(e);
						return null;
					}
				}
			});
			if (value == null) {
				_quality = QualityEnum.Unknown;
			} else {
				_quality = QualityEnum.valueOf(value.intValue());
			}
		}
		return _quality;
	}

	private static SQLiteStatement _isPinned_stmt;
	/**
	 * is_pinned counts as pinned only when it equals 1; any other value, a missing row or an error
	 * gives false, which is cached.
	 */
	public boolean get_IsPinned() {
		if (_isPinned == null) {
			_isPinned = DB.Execute("Track:get_downloaded bytes", new OnDbExecute<Boolean>() {
				@Override
				public Boolean run(SQLiteDatabase db) {
					try {
						if (_isPinned_stmt == null) {
							_isPinned_stmt = db
									.compileStatement("SELECT is_pinned"
											+ " FROM " + DB.TABLE_TRACKS
											+ " WHERE track_id=?");
						}
						_isPinned_stmt.bindLong(1, id);

						return _isPinned_stmt.simpleQueryForLong() == 1;
					} catch (SQLiteDoneException ex) {
						return null;
					} catch (Throwable e) {
						Logger.Error.Write(e);
						return null;
					}
				}
			});
			if (_isPinned == null) {
				_isPinned = false;
			}
		}
		return _isPinned;
	}
	
	/**
	 * This getter queries downloaded_f on every call, overwriting any value from set_IsDownloaded,
	 * Update or FillFromViewRow; no row or an error gives false.
	 */
	public boolean get_IsDownloaded() {
		_isDownloaded = DB.Execute("Track:isDownloaded", new OnDbExecute<Boolean>() {
			@Override
			public Boolean run(SQLiteDatabase db) {
				try {
					if (_isDownloaded_stmt == null) {
						_isDownloaded_stmt = db
								.compileStatement("SELECT downloaded_f"
										+ " FROM " + DB.TABLE_TRACKS
										+ " WHERE track_id=?");
					}
					_isDownloaded_stmt.bindLong(1, id);

					return _isDownloaded_stmt.simpleQueryForLong() == 1;
				} catch (SQLiteDoneException ex) {
					return null;
				} catch (Throwable e) {
					Logger.Error.Write(e);
					return null;
				}
			}
		});
		if (_isDownloaded == null) {
			_isDownloaded = false;
		}
		return _isDownloaded;
	}

	private static SQLiteStatement _isDownloaded_stmt;

	private static SQLiteStatement _stmt;
	
	/**
	 * Loads local_path_s only while _localPath is null. If the file at the stored path is missing,
	 * Storage.resolveFilePath is tried, and a resolved path that exists is written back to the
	 * row. When the query yields null, the cache stays null, so the next call queries again.
	 */
	public File get_LocalPath() {
		if (_localPath == null) {
			File filePath = DB.Execute("Track:get_path", new OnDbExecute<File>() {
				@Override
				public File run(SQLiteDatabase db) {
					try {
						if (_stmt == null) {
							_stmt = db.compileStatement("SELECT local_path_s"
											+ " FROM " + DB.TABLE_TRACKS
											+ " WHERE track_id=?");
						}
						_stmt.bindLong(1, id);

						String p = _stmt.simpleQueryForString();
						// A null or empty column means no local file has been recorded.
						if (TextUtils.isEmpty(p))
							return null;
						else {
							File f = new File(p);
							if (!f.exists()) {
								Logger.Error.Write(this, "", "Local file not found: "
										+ p);
								f = Storage.resolveFilePath(p);
								if (!f.exists()) {
									return null;
								} else {
									ContentValues val = new ContentValues();
									val.put("local_path_s",
											f.getPath());
									// Persisting the resolved path lets later lookups find the
									// file directly.
									db.update(DB.TABLE_TRACKS, val, 
											"track_id=?", new String[] { 
											"" + id });
								}
							}

							return f;
						}
					} catch (SQLiteDoneException ex) {
						return null;
					} catch (Throwable e) {
						Logger.Error.Write(e);
						return null;
					}
				}
			});
			if (filePath != null) {
				_localPath = filePath.getPath();
			}
		}

		
		// The file can vanish after the path was cached, so existence is checked on every call;
		// null is returned then, but the cached string is kept.
		if (!TextUtils.isEmpty(_localPath)) {
			File f1 = new File(_localPath);
			if (f1.exists())
				return f1;
		}
		return null;
	}

	/**
	 * Sets all cached state, then persists it and returns the number of rows updated. Because
	 * every cached field is set first, the getters inside the callback read memory, not the
	 * database. quality must be non-null, since its getValue is called when building the row.
	 */
	public int Update(int length, int downloaded, QualityEnum quality,
			String localPath) {
		this._length = (long) length;
		this._isDownloaded = downloaded == length;
		this._downloadedBytes = (long) downloaded;
		this._quality = quality;
		this._localPath = localPath;
		
		return DB.Execute("Track:update", new OnDbExecute<Integer>() {
			@Override
			public Integer run(SQLiteDatabase db) {
				// Downloaded bytes above the length raise the length; for example length 1000 and
				// downloaded 1200 store length 1200 and mark the track downloaded.
				if (get_DownloadedBytes() > get_Length()) {
					_length = _downloadedBytes;
				}
				// Recomputed because the flag set above counts 0 == 0 as complete; here length 0
				// with 0 bytes gives false.
				_isDownloaded = get_Length() > 0
						&& get_DownloadedBytes() == get_Length();

				int isDownloadedVal = _isDownloaded ? 1 : 0;

				ContentValues val = new ContentValues();
				val.put("length_v", get_Length());
				val.put("quality_v", _quality.getValue());
				val.put("changed_d", System.currentTimeMillis());
				val.put("local_path_s", _localPath);
				val.put("local_bitrate", LocalBitrate);
				val.put("downloaded_f", isDownloadedVal);
				val.put("downloaded_v", get_DownloadedBytes());
				int rows = db.update(DB.TABLE_TRACKS, val,
						"track_id=?", new String[] { "" + id });
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format(
							"Updated track: id=%d, Length=%d, Downloaded=%d, IsDownloaded=%d, Quality=%s, Path=%s, Rows: %d",
							id, _length, _downloadedBytes, isDownloadedVal,
							_quality, _localPath, rows));
				}
				return rows;
			}
		});		
	}

	private static SQLiteStatement stmt_UpdateDownloaded = null;

	/**
	 * Recomputes the downloaded flag from cached length and bytes, then writes bytes, length, flag
	 * and a timestamp to the row, using whatever set_DownloadedBytes and set_Length left in the
	 * cache.
	 */
	public void UpdateDownloaded(long completeSize) {
		DB.Execute("Track:update downloaded", new OnDbExecute<Object>() {
			@Override
			public Object run(SQLiteDatabase db) {
				_isDownloaded = get_Length() > 0 && get_Length() == get_DownloadedBytes();
				if (stmt_UpdateDownloaded == null)
				{
					String sql = "UPDATE " + DB.TABLE_TRACKS + " SET " + 
							"downloaded_v=? ," +
							"length_v=? ," +
							"downloaded_f=? ," +
							"changed_d=? WHERE " +
							"track_id=?";
					stmt_UpdateDownloaded = db.compileStatement(sql);
				}
				// The statement is shared across calls and instances, so old bindings are cleared
				// before the five parameters are bound.
				stmt_UpdateDownloaded.clearBindings();
				stmt_UpdateDownloaded.bindLong(1, _downloadedBytes);
				stmt_UpdateDownloaded.bindLong(2, _length);
				stmt_UpdateDownloaded.bindLong(3, _isDownloaded ? 1 : 0);
				stmt_UpdateDownloaded.bindLong(4, System.currentTimeMillis());
				stmt_UpdateDownloaded.bindLong(5, id);
				stmt_UpdateDownloaded.execute();
				
				Logger.I.Write(this, "", String.format("Updated Downloaded: TrackId=%s, Length=%d, Downloaded=%d",
						id, _length, _downloadedBytes));
				return null;
			}});
	}
	
	public int TrackNumber() {
		return i;
	}

	public int Duration() {
		return d;
	}

	public int Bitrate() {
		return b;
	}

	public String Type() {
		return t;
	}

	public String Guid() {
		return uid;
	}

	public int AlbumId() {
		return aid;
	}

	public String AlbumName() {
		return an;
	}

	public long AlbumHash() {
		return ah;
	}

	public int Year() {
		return y;
	}

	public int ArtistId() {
		return pid;
	}

	public String ArtistName() {
		return pn;
	}

	public String Genre() {
		return g;
	}

	public int GenreId() {
		return gid;
	}

	/**
	 * Fetches the track from the server, turning a null result into TrackNotFoundException.
	 */
	public static Track Get(long trackId) throws TrackNotFoundException,
			ServerDataRequestException {
		Track av = TrackService.Get(trackId);
		if (av == null)
			throw new TrackNotFoundException(String.format(
					"Track %d not found.", trackId));
		else
			return av;
	}

	/**
	 * Reads columns by position in VIEW_SELECTION order; a null genre id becomes 0. Cursors with
	 * 15 or fewer columns carry metadata only, so download state is set to zero and Unknown, which
	 * also marks those fields loaded and stops the lazy getters from querying.
	 */
	public static void FillFromViewRow(Track track, Cursor cur) {
		track.id = cur.getLong(0);
		track.n = cur.getString(1);
		track.i = cur.getInt(2);
		track.d = cur.getInt(3);
		track.b = cur.getInt(4);
		track.t = cur.getString(5);
		track.g = cur.getString(6);
		track.uid = cur.getString(7);
		track.aid = cur.getInt(8);
		track.an = cur.getString(9);
		track.ah = cur.getLong(10);
		track.y = cur.getInt(11);
		track.pid = cur.getInt(12);
		track.pn = cur.getString(13);
		if (cur.isNull(14))
			track.gid = 0;
		else
			track.gid = cur.getInt(14);

		if (cur.getColumnCount() > 15) {
			track._length = cur.getLong(15);
			track._quality = QualityEnum.valueOf(cur.getInt(16));
			track.LocalBitrate = cur.getInt(17);
			track._isDownloaded = cur.getInt(18) == 1;
			track._downloadedBytes = cur.getLong(19);
		} else {
			track._length = 0L;
			track._quality = QualityEnum.Unknown;
			track.LocalBitrate = 0;
			track._isDownloaded = false;
			track._downloadedBytes = 0L;
		}
	}

	/**
	 * Two tracks are equal when their ids match; every other field is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		Track t = (Track) o;
		return id == t.id;
	}

	/**
	 * Joins the album hash and album name with a fixed separator into a string key.
	 */
	public String GetAlbumKey() {
		return String.format("%d#nadia#%s", AlbumHash(), AlbumName());
	}

	/**
	 * Builds MusicFolder/album/(number) - title- [artist] (id) ~gain~quality~.ext, dropping the
	 * "(number) - " part when the track number is 0. For example track 3, names A, T, P after
	 * normalization, id 17, gain -1000 and quality value 2 give .../A/(3) - T- [P] (17) ~0~2~.mp3.
	 * Throws when the music folder is unavailable.
	 */
	public File LocalFile(QualityEnum quality, int replayGain) throws StorageNotAvailableException {
		// A gain of -1000 is written as 0; QualityEnum.Any drops the whole suffix, giving the base
		// name that DeleteLocalFile matches against.
		String substr = String.format(" ~%d~%d~", replayGain == -1000 ? 0 : replayGain, quality.getValue());
		if (quality.equals(QualityEnum.Any)) {
			substr = "";
		}
		String path;
		File fileFolder = Storage.MusicFolder(MyApp.GetApplicationContext());
		if (fileFolder == null) {
			throw new StorageNotAvailableException("Music file is not available");
		}
		
		if (TrackNumber() != 0) {
			path = fileFolder
					+ "/"
					+ StringUtil.NormalizeToFileName(AlbumName())
					+ "/(" + TrackNumber() + ")" + " - "
					+ StringUtil.NormalizeToFileName(n) + "- ["
					+ StringUtil.NormalizeToFileName(ArtistName()) + "] ("
					+ id + ")" + substr;
		} else {
			path = fileFolder
					+ "/"
					+ StringUtil.NormalizeToFileName(AlbumName())
					+ "/"
					+ StringUtil.NormalizeToFileName(n) + "- ["
					+ StringUtil.NormalizeToFileName(ArtistName()) + "] ("
					+ id + ")" + substr;
		}
		// The extension depends on current preferences through GetStreamingFormat, so the same
		// track can map to different names.
		path = path + "." + GetStreamingFormat(quality);

		File f = new File(path);
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", f.getPath());
		return f;
	}

	private static String[] LOSSLESS_EXT = new String[] { "wav", "flac", "ape",
			"wv" };

	/**
	 * With lossless streaming enabled, a type found in LOSSLESS_EXT counts as lossless; otherwise,
	 * or when no type matches, only a bitrate above 320 does. Type() must be non-null.
	 */
	private boolean IsLossLess() {
		if (Preferences.Current().IsLossLessStreaming()) {
			String type = Type().toLowerCase();
			for (String e : LOSSLESS_EXT) {
				if (e.equals(type)) {
					return true;
				}
			}
		}
		return b > 320;
	}

	/**
	 * Only original-quality downloads of an mp3 source keep mp3.
	 */
	private boolean IsMp3(boolean isDownload) {
		if (isDownload) {
			return Type().toLowerCase().equals("mp3");
		} else
			return false;
	}

	/**
	 * Picks flac for original quality of a lossless source with lossless streaming enabled, else
	 * mp3 when stream-only is set, else mp3 for original-quality mp3 sources and ogg otherwise,
	 * with ogg falling back to mp3 when ogg streaming is off. Example: original quality, type
	 * flac, lossless streaming off, stream-only off, ogg on gives ogg.
	 */
	public String GetStreamingFormat(QualityEnum quality) {
		String format;

		if (quality.isOriginal() && IsLossLess()
				&& Preferences.Current().IsLossLessStreaming()) {
			format = "flac";
		} else if (Preferences.Current().StreamOnly()) {
			format = "mp3";
		} else {
			if (IsMp3(quality.isOriginal())) {
				format = "mp3";
			} else {
				format = "ogg";
			}
			if (format.equals("ogg")
					&& !Preferences.Current().IsOggStreaming()) {
				format = "mp3";
			}
		}

		return format;
	}

	/**
	 * Maps orderBy through OrderBy.GetValue and returns the album's track array from the server
	 * response.
	 */
	public static Track[] GetList(int albumId, int orderBy, boolean favOnly,
			int diskNum) throws ServerDataRequestException {
		if (Logger.D.IsEnabled)
			Logger.D.Write("GetCursor", "Track Order By: " + orderBy);
		return TrackService.GetListByAlbum(albumId, OrderBy.GetValue(orderBy),
				favOnly, diskNum).Value();
	}

	@SuppressWarnings("deprecation")
	static Track[] GetList(Artist artist, int offset, int limit,
			String name, int orderBy) throws ServerDataRequestException {
		if (Logger.D.IsEnabled)
			Logger.D.Write("GetCursor", "Track Order By: " + orderBy);
		TrackResponse r = TrackService.GetListByArtist(artist.ArtistId(), offset, limit,
				name, OrderBy.GetValue(orderBy));
		return r.Value();
	}

	/**
	 * Normalizes the search text, queries the server by favorite type or search, and packs the
	 * results into an ArrayCursor. Text ending in % is used as given. A "Start With:" prefix is
	 * removed and forces a prefix match. Otherwise text longer than 3 characters becomes a
	 * contains match: "rock" gives "%ROCK%", "abc" gives "ABC%", and "Start With:rock" gives
	 * "ROCK%".
	 */
	@SuppressWarnings("deprecation")
	public static Cursor GetCursor(int offset, int limit, long favoriteId,
			String favoriteType, String searchText, int orderBy, boolean favOnly, int date)
			throws ServerDataRequestException {
		if (Logger.D.IsEnabled)
			Logger.D.Write("GetCursor", "Track Order By: " + orderBy);
		TrackResponse ar = null;
		if (!TextUtils.isEmpty(searchText) && searchText.length() > 0
				&& !searchText.endsWith("%")) {
			boolean startsWith = searchText.startsWith("Start With:");
			if (startsWith)
				searchText = searchText.replace("Start With:", "");

			if (searchText.length() > 3 && !startsWith)
				searchText = "%" + searchText.toUpperCase() + "%";
			else
				searchText = searchText.toUpperCase() + "%";
		}

		// Every list built here replaces TRACK_NUMBER ordering with ALPHABETICAL.
		if (orderBy == OrderBy.TRACK_NUMBER)
			orderBy = OrderBy.ALPHABETICAL;

		// An empty type selects the favorites list. Of the typed lists, only artist and genregroup
		// pass the search text to the server.
		if (favoriteType != null) {
			if (favoriteType.equals(""))
				ar = TrackService.GetFavList(offset, limit);
			else if (favoriteType.equals("artist")) {
				ar = TrackService.GetListByArtist((int) favoriteId, offset, limit,
						searchText, OrderBy.GetValue(orderBy));
			} else if (favoriteType.equals("genre")) {
				
				ar = TrackService.GetListByGenre((int) favoriteId, offset, limit,
						OrderBy.GetValue(orderBy));
			} else if (favoriteType.equals("album")) {
				ar = TrackService.GetListByAlbum((int) favoriteId, offset, limit,
						OrderBy.GetValue(orderBy));
			} else if (favoriteType.equals("genregroup")) {
				ar = TrackService.GetListByGenreGroup(
						favoriteId, searchText, offset, limit, OrderBy.GetValue(orderBy));
			}
		} else {
			if (TextUtils.isEmpty(searchText))
				ar = TrackService.GetList(offset, limit,
						OrderBy.GetValue(orderBy), favOnly, date);
			else
				ar = TrackService.Search(offset, limit, searchText,
						OrderBy.GetValue(orderBy));
		}

		// Count copies the response's Count, not the number of rows added below.
		ArrayCursor cur;
		cur = new ArrayCursor(VIEW_SELECTION);
		cur.Count = ar.Count();
		for (Track a : ar.Value()) {
			// Values must follow VIEW_SELECTION order; cached state that is still null is written
			// as 0, except downloaded bytes, which are passed as they are.
			cur.addRow(new Object[] {
					a.id,
					a.n,
					a.TrackNumber(),
					a.Duration(),
					a.Bitrate(),
					a.Type(),
					a.Genre(),
					a.Guid(),
					a.AlbumId(),
					a.AlbumName(),
					a.AlbumHash(),
					a.Year(),
					a.ArtistId(),
					a.ArtistName(),
					a.GenreId(),
					a._length == null? 0L :  a._length,
					a._quality == null? 0: a._quality.getValue(),
					a.LocalBitrate,
					a._isDownloaded == null? 0 : a._isDownloaded ?	1 :0,
					a._downloadedBytes
			});
			}
		return cur;
	}

	/**
	 * Builds a five-column cursor of the server's download queue for display.
	 */
	public static ArrayCursor GetDownloadListCursor(int offset, int limit) {
		ArrayCursor cur = new ArrayCursor(new String[] { "_id",
				"song_s", "album_name", "album_hash",
				"artist_name" });
		TrackResponse ar = TrackService.GetDownloadQueueList(
				offset, limit);
		cur.Count = ar.Count();
		for (Track a : ar.Value()) {
			cur.addRow(new Object[] { a.id, a.n, a.AlbumName(),
					a.AlbumHash(), a.ArtistName() });
		}
		return cur;
	}

	/**
	 * Increments the local play count and last-played time, then reports the play to the server
	 * and bumps the artist and album counts. Any exception is logged and swallowed, so a failure
	 * skips the steps after it.
	 */
	public void UpdatePlayCount() {
		try {
			DB.Execute("Track:updatePlaycount", id, new OnParameterizedDbExecute<String, Long>() {
				@Override
				public String run(SQLiteDatabase db, Long id) {
					String sql = "UPDATE " + DB.TABLE_TRACKS + " SET " + 
							"play_count = play_count+1, " +
							"last_played_d="+System.currentTimeMillis() + ", " +
							"changed_d="+System.currentTimeMillis() + " WHERE " +
							"track_id=" + id;
					db.execSQL(sql);
					return null;
				}
			});
			AuthService.UpdatePlayCount(id, "track", MyApp.GetDeviceId());
			Artist.UpdatePlayCount(ArtistId());
			Album.UpdatePlayCount(AlbumId());
		} catch (Exception ex) {
			Logger.Error.Write(ex);
		}
	}
	
	/**
	 * Stamps last-used and changed times locally, then reports to the server; exceptions are
	 * logged and swallowed.
	 */
	public void UpdateLastUsed() {
		try {
			DB.Execute("Track:last Used", id, new OnParameterizedDbExecute<String, Long>() {
				@Override
				public String run(SQLiteDatabase db, Long id) {
					ContentValues val = new ContentValues();
					val.put("last_used_d", System.currentTimeMillis());
					val.put("changed_d", System.currentTimeMillis());
					db.update(DB.TABLE_TRACKS, val, "track_id=?", new String[] { "" + id });					
					return null;
				}
			});
			AuthService.UpdateLastUsed(id, "track");
		} catch (Exception ex) {
			Logger.Error.Write(ex);
		}
	}
	
	/**
	 * Deletes the file at the stored path, then every file in the album folder whose name starts
	 * with the track's base name, covering all gain, quality and extension variants. It then
	 * resets the row's download columns and the cached state. A file-deletion error is logged, and
	 * the database reset still runs.
	 */
	public void DeleteLocalFile(String fromMethod, QualityEnum quality, final boolean resetIsPinned) {
		String path = "";
		try {
			File f = get_LocalPath();
			if (f != null && f.exists()) {
				f.delete();
			}
			
			// QualityEnum.Any drops the gain and quality suffix, so the gain argument has no
			// effect here.
			f = LocalFile(QualityEnum.Any, 0);
			path = f.getPath();
			File fileFolder = new File(f.getParent());
			// For (3) - T- [P] (17).mp3 the base name is (3) - T- [P] (17), which every suffixed
			// variant starts with.
			final String justFName = StringUtil.removeExtention(f.getName());
			
			// remove every variant of this track (any gain, quality or extension)
			File[] flist = fileFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(justFName);
				}
			});
			
			// listFiles returns null when the folder is missing or unreadable.
			if (flist != null) {
				for (int i = 0; i < flist.length; i++) {
				    try {
				    	File ff = flist[i];
				        if (ff.exists())
				            ff.delete();
				    } catch (Throwable ex) {
				    }
				}
			}
			
		} catch (Exception ex) {
			Logger.Error.Write(this, "", String.format("Unable to delete %s file. Error: %s", path, ex.getMessage()));
		}
		
		DB.Execute("Track:delete local",  new OnDbExecute<Boolean>() {
			@Override
			public Boolean run(SQLiteDatabase db) {
				try {
					ContentValues val = new ContentValues();
					if (resetIsPinned)
						val.put("is_pinned", 0);
					val.putNull("local_path_s");
					val.put("downloaded_f", 0);
					val.put("downloaded_v", 0);
					val.put("length_v", 0);
					val.put("quality_v", QualityEnum.Unknown.getValue());
					val.put("changed_d", System.currentTimeMillis());
					db.update(DB.TABLE_TRACKS, val, "track_id=?", new String[] { "" + id });					
				} catch (Exception ex) {
					Logger.Error.Write(ex);
				}
				return null;
			}
		});

		// The cache takes the requested quality, while the row was reset to Unknown.
		_quality = quality;
		_downloadedBytes = 0L;
		_isDownloaded = false;
		_length = 0L;
	}
	
	public void deleteRating() {
		TrackService.ThumbCancel("" + id);
	}

	/**
	 * Offline mode reports true with no checks. Otherwise a missing file, a gain mismatch, a zero
	 * recorded length or a quality mismatch deletes local files and returns false. A file shorter
	 * than the recorded length returns false without deleting. A file that passes every check is
	 * marked downloaded in memory only.
	 */
	public boolean IsDownloaded(QualityEnum quality, int replayGain) throws ServerDataRequestException, Exception {
		if (WCFClient.IsOffline()) {
			Logger.I.Write(this, "", "Offline mode. Assuming file is downloaded.");
			return true;
		}
		
		if (replayGain == -1000)
			replayGain = 0;
		
		File f = get_LocalPath();
		if (f == null || !f.exists()) {
			DeleteLocalFile("File not exists", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "File not found");
			return false;
		}
		
		// A file that exists and is flagged both downloaded and pinned skips the gain and quality
		// checks.
		if (f!=null && f.exists() && get_IsDownloaded() && get_IsPinned()) {
			return true;
		}

		// the gain is encoded in the file name between '~' separators
		File server_file = LocalFile(quality, replayGain);
		// Splitting (3) - T- [P] (17) ~5~2~.mp3 on "~" gives the gain 5 at index 1; a name without
		// the suffix, or with a non-numeric part, leaves the gain at 0.
		String [] arr1 = server_file.getName().split("~");
		int sGain = 0;
		if (arr1.length > 1) {
			try {
				sGain = Integer.parseInt(arr1[1], 10);
			} catch (NumberFormatException ex) {}	
		}
		
		int fGain = 0;
		arr1 = f.getName().split("~");
		if (arr1.length > 1) {
			try {
				fGain = Integer.parseInt(arr1[1], 10);
				if (fGain == -1000)
					fGain = 0;
			} catch (NumberFormatException ex) {}	
		}
		
		// An expected gain of 0 with a local ~3~ file deletes the file and reports it as not
		// downloaded.
		if (fGain != -1000 && fGain != sGain) {
			DeleteLocalFile("Gain mismatch", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", String.format("Expected gain %d, but local file gain %d", sGain, fGain));
			return false;
		}
		
				
		if (Logger.I.IsEnabled) 
			Logger.I.Write(this, "", String.format("Local File info: Length: %d, Quality: %d = %d", get_Length(), get_Quality().getValue(), quality.getValue()));
		
		// A recorded length of 0 means no size is known, so the file cannot be checked and is
		// removed.
		if (get_Length() == 0) {
			DeleteLocalFile("File length is 0", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "File length is 0");
			return false;
		}
		if (Logger.I.IsEnabled)
			Logger.I.Write(this, "", "Quality: " + get_Quality() + "/" + quality);
		
		// Requesting original quality needs the exact same stored quality. A stored non-original
		// quality whose value exceeds the requested one is deleted. An incomplete download in any
		// other quality is deleted.
		if (quality.isOriginal() && quality != get_Quality()) {
			DeleteLocalFile("Quality increase", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "Deleted local file because of original quality changed");
			return false;
		} else if (!get_Quality().isOriginal() && get_Quality().getValue() > quality.getValue()) {
			DeleteLocalFile("Quality increase", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "Deleted local file because of quality mismatch");
			return false;
		} else if (!get_IsDownloaded() && !get_Quality().equals(quality)) {
			DeleteLocalFile("Not Downloaded and quality mismatch", quality, false);
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "Deleted local file because of quality mismatch and not downloaded yet.");
			return false;
		} else if (f.length() < get_Length()) {
			_downloadedBytes = f.length();
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "File length is less then expected");
			return false;
		}
		
		// Neither the flag nor the byte count is written to the database here.
		_isDownloaded = true;
		_downloadedBytes = f.length();
		
		if (Logger.Warn.IsEnabled)
			Logger.Warn.Write(this, "", "File is fully downloaded!");

		return true;
	}

	/**
	 * Inserts a full row with empty download state, ignoring conflicts. The name fields must be
	 * non-null because their upper-case sort keys are computed.
	 */
	public void Save(SQLiteDatabase db) {
		ContentValues val = new ContentValues();
		val.put("track_id", id);
		val.put("album_id", AlbumId());
		val.put("artist_id", ArtistId());
		val.put("genre_id", 0);
		val.put("song_s", n);
		val.put("album_name", AlbumName());
		val.put("album_hash", AlbumHash());
		val.put("artist_name", ArtistName());
		val.put("genre_name", Genre());
		val.put("genre_id", GenreId());
		val.put("name_sort", n.toUpperCase());
		val.put("album_name_sort", AlbumName().toUpperCase());
		val.put("artist_name_sort", ArtistName().toUpperCase());
		val.put("tracknum_v", TrackNumber());
		val.put("seconds_v", Duration());
		val.put("bitrate_v", Bitrate());
		val.put("type_s", Type());
		val.put("guid", Guid());
		val.put("added_v", System.currentTimeMillis());
		val.put("modified_v", System.currentTimeMillis());
		val.put("play_count", 0);
		val.put("last_played_d", 0);
		val.put("last_used_d", 0);
		val.put("year_v", Year());
		val.put("created_d", System.currentTimeMillis());
		val.put("changed_d", System.currentTimeMillis());
		val.put("length_v", 0);
		val.put("downloaded_v", 0);
		val.put("downloaded_f", 0);
		val.put("quality_v", QualityEnum.Unknown.getValue());
		val.put("local_bitrate", 0);
		val.putNull("local_path_s");
		val.put("is_pinned", 0);

		// With CONFLICT_IGNORE, insertWithOnConflict returns -1 when a row with this track already
		// exists.
		long r = db.insertWithOnConflict(DB.TABLE_TRACKS, null, val, SQLiteDatabase.CONFLICT_IGNORE);

		// row already exists: refresh only the metadata columns
		if (r < 0) {
			// The update leaves play counts, timestamps, pin, path and download state untouched;
			// genre_id is put twice, and the later GenreId() value wins.
			val.clear();
			val.put("album_id", AlbumId());
			val.put("artist_id", ArtistId());
			val.put("genre_id", 0);
			val.put("song_s", n);
			val.put("album_name", AlbumName());
			val.put("album_hash", AlbumHash());
			val.put("artist_name", ArtistName());
			val.put("genre_name", Genre());
			val.put("genre_id", GenreId());
			val.put("name_sort", n.toUpperCase());
			val.put("album_name_sort", AlbumName().toUpperCase());
			val.put("artist_name_sort", ArtistName().toUpperCase());
			val.put("tracknum_v", TrackNumber());
			val.put("seconds_v", Duration());
			val.put("bitrate_v", Bitrate());
			val.put("type_s", Type());
			val.put("year_v", Year());
			
			db.update(DB.TABLE_TRACKS, val, "track_id=?", new String[] { ""+id });
		}
	}

	@Override
	public boolean get_isSelected() {
		return _isSelected;
	}

	@Override
	public void set_isSelected(boolean value) {
		_isSelected = value;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getType() {
		// selectable type code for tracks
		return 3;
	}
		
	/**
	 * Returns the cached gain, or reads max_volume and gain from the replay-gain table, where both
	 * are stored as text and parsed as floats. The c flag is true only when both columns are
	 * non-null. No row yields null, which keeps the cache empty, so the table is read again on the
	 * next call. Any error returns null.
	 */
	public ReplayGain getReplayGain() {
		try {
		ReplayGain result;
		if (_replayGain != null) {
			return _replayGain;
		} else {
			final Track t = this;
			ReplayGain gain = DB.Execute("TrackService:GetReplayGain", new OnDbExecute<ReplayGain>() {
				@Override
				public ReplayGain run(SQLiteDatabase db) {
					ReplayGain gain = null;
					Cursor cur = null;
					try {
						if (Logger.V.IsEnabled)
							Logger.V.Write("GetReplayGain", String.format("GETTING GAIN DB FOR %d", t.id));
						cur = db.rawQuery("SELECT max_volume, gain FROM " + DB.TABLE_REPLAYGAIN + " WHERE track_id = ?",
									new String[] { "" + t.id });
						if (cur.moveToFirst()) {
							gain = new ReplayGain();
							boolean ng = true;
							if (!cur.isNull(0))
								gain.m = Float.parseFloat(cur.getString(0));
							else
								ng = false;
									
							if (!cur.isNull(1))
								gain.g = Float.parseFloat(cur.getString(1));
							else
								ng = false;
							gain.c = ng;
							
							if (Logger.V.IsEnabled)
								Logger.V.Write("GetReplayGain", String.format("GOT GAIN FROM DB FOR %d. MaxVolume: %f, Gain %f", t.id, gain.m, gain.g));
						} else {
							if (Logger.V.IsEnabled)
								Logger.V.Write("GetReplayGain", String.format("GAIN FOR %d NOT FOUND IN DB", t.id));
						}
					} catch (Throwable error) {
						Logger.Error.Write(error);
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
					return gain;
				}
			});
				
			// The clamp is applied once, when loading; a cached object is returned as it is.
			if (Preferences.Current().IgnoreNegativeReplayGain()) {
				if (gain != null) {
					if (gain.m < 0) {
						gain.m = 0;
					}
					if (gain.g < 0) {
						gain.g = 0;
					}
				}
			}
			_replayGain = gain;
			result = _replayGain;
		}
		return result;
		} catch (Throwable e) {
			Logger.Error.Write(e);
			return null;
		}
	}

	/**
	 * Only gains with c true are kept. The cache is set first, then the row is replaced by a
	 * delete followed by an insert, with both floats stored as text.
	 */
	public void setReplayGain(ReplayGain gain) {
		if (gain != null && gain.c) {
			_replayGain = gain;
			final Track t = this;
			DB.Execute("TrackService:GetReplayGainSave", gain, new OnParameterizedDbExecute<ReplayGain, ReplayGain>() {
				@Override
				public ReplayGain run(SQLiteDatabase db, ReplayGain gain) {
					try {
						db.delete(DB.TABLE_REPLAYGAIN, "track_id=?", new String [] {"" + t.id});
						ContentValues v = new ContentValues();
						v.put("track_id", t.id);
						v.put("max_volume", gain.m + "");
						v.put("gain", gain.g + "");
						if (Logger.Warn.IsEnabled) 
							Logger.Warn.Write(this, "", String.format("INSERTING GAIN FROM %d. MAX: %f, GAIN: %f", t.id, gain.m, gain.g));
						db.insert(DB.TABLE_REPLAYGAIN, null, v);
					} catch (Throwable error) {
						Logger.Error.Write(error);
					}
					return gain;
				}
			});
		}
	}
}
