/*
 * Builds the server URLs the app calls and wraps the database requests in downloader classes. API
 * URLs start from getServerRoot, which prefers DEBUG_API_ROOT when it is non-empty and otherwise
 * the server_root resource, followed by api.php and a method parameter. dbSize, dbVersion and
 * dbChangelist hand such a URL to StringDownloader, while dbContent downloads into Database's
 * temporary database path. getPidList queues an HTTP request and turns the XML reply into Pid
 * objects for a listener.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.interfaces.OnPidListLoadedListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.services.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public final class XomoAPI {
	
	/**
	 * Public and non-final, so other code can replace it at runtime.
	 */
	public static String USER_AGENT = "xomoandroid";
	
	/**
	 * When non-empty, this value replaces the configured server root for every URL built here.
	 */
	public static String DEBUG_API_ROOT = null;
	public static String DEBUG_PID = null;
	
	public static class dbSize extends StringDownloader {
		public dbSize(Context context, String pid, String cid) {
			super(db_size_uri(context, pid, cid), "DB Size Request", null);
		}
	}
	
	public static class dbVersion extends StringDownloader {
		public dbVersion(Context context, String pid, String cid) {
			super(db_version_uri(context, pid, cid), "DB Version Request", null);
		}
	}
	
	public static class dbChangelist extends StringDownloader {
		public dbChangelist(Context context, String pid, String cid, int dbVersion) {
			super(dbChangelistUri(context, pid, cid, dbVersion), "DB changelist request", null);
		}
	}
	
	public static String db_version_uri(Context context, String pid, String cid) {
		String db_version_uri = context.getString(R.string.API_version_uri);
		// A non-empty API_version_uri resource overrides the built URL entirely, and in that case
		// pid and cid are not used.
		if(db_version_uri.equals("")) {
		    db_version_uri = getApiRoot(context)+"?method=db_version&cid="+cid+"&pid="+pid;
        }
		return db_version_uri;
	}
	public static String dbChangelistUri(Context context, String pid, String cid, int dbVersion) {
		// For example, version 4, cid "c" and pid "p" give root +
		// "api.php?method=db_with_version&v=4&cid=c&pid=p".
		return getApiRoot(context)+"?method=db_with_version&v="+dbVersion+"&cid="+cid+"&pid="+pid;
	}
	
	public static String db_size_uri(Context context, String pid, String cid) {
		return getApiRoot(context)+"?method=db_size&cid="+cid+"&pid="+pid;
	}

	
	
	public static class dbContent extends FileDownloader {
	    public dbContent(Context context, String pid, String cid, boolean localized, OnFileDownloadingListener fileDownloadingListener) {
	    	// The downloaded file is written to Database.getTempDbPath().
	    	super(Database.getTempDbPath(), db_content_uri(context, pid, cid, localized), fileDownloadingListener);
	    }
	}
	
	public static String db_content_uri(Context context, String pid, String cid, boolean localized) {
		String db_version_uri = context.getString(R.string.API_content_uri);
		// Follows the same override rule as db_version_uri, using the API_content_uri resource.
		if(db_version_uri.equals("")) {
			db_version_uri = getApiRoot(context)+"?method=db_content&cid="+cid+"&pid="+pid;
		}
		return db_version_uri;
	}
	
	public static String getApiRoot(Context context) {
		return getServerRoot(context)+"api.php";
	}
	
	public static String getServerRoot(Context context) {
	    // TextUtils.isEmpty treats null and "" alike, so either falls back to the resource.
	    return !TextUtils.isEmpty(DEBUG_API_ROOT) ? DEBUG_API_ROOT : context.getString(R.string.server_root);
	}

    public static String buildEmbeddedPageRoot(Context context) {
        // Pages and map paths are built after "api.php" itself, e.g. root + "api.php" + "/event/".
        return getApiRoot(context)+"/event/";
    }

    public static String buildMapsRoot(Context context) {
        return getApiRoot(context)+"/data/stories/";
    }

    public static String buildPidListUrl(Context context, String cid) {
        // The single-argument URLEncoder.encode uses the platform default encoding.
        return getApiRoot(context)+"?method=pid_list&cid="+URLEncoder.encode(cid);
    }

	public static String db_list_uri(Context context, String pid) {
        // The locale is the device default at call time, in Locale.toString form such as en_US.
        return getApiRoot(context)+"?method=list_products_cluster&cid="+pid+"&locale="+Locale.getDefault().toString();
	}

    public static String embedded_page(Context context, String suffix, String cid, String pid) {
        // For example, suffix "info.html", cid "c" and pid "p" give root +
        // "api.php/event/c/p/info.html".
        StringBuffer ret = new StringBuffer(buildEmbeddedPageRoot(context));
        ret.append(cid).append("/")
           .append(pid).append("/")
           .append(suffix);
        return ret.toString();
    }

    public static String map_uri(Context context, String cid, String pid) {
        // Gives root + "api.php/data/stories/<cid>/<pid>/Tiles", with no trailing slash.
        StringBuffer ret = new StringBuffer(buildMapsRoot(context));
        ret.append(cid).append("/")
           .append(pid).append("/Tiles");
        return ret.toString();
    }
    
    public static String buildLiveXpGalleryRssUrl(Context context, boolean loadRecentGallery) {
        Resources res = context.getResources();
        // cid and pid come from string resources and are lower-cased before encoding. The version
        // is fixed at 1.0, and type is "default" for the recent gallery and "popular" otherwise.
        String cid = res.getString(R.string.cid);
        String pid = res.getString(R.string.pid);
        String versionNumber = "1.0";
        String type =  loadRecentGallery ? "default" : "popular";
        StringBuilder builder = new StringBuilder(getServerRoot(context)+"api.php?method=rss_stories");

        builder.append("&cid=" + URLEncoder.encode(cid.toLowerCase()));
        builder.append("&pid=" + URLEncoder.encode(pid.toLowerCase()));
        builder.append("&version=" + versionNumber);
        builder.append("&type=" + URLEncoder.encode(type));
        return builder.toString();
    }

    public static void getPidList(Context context, String cid, final OnPidListLoadedListener listener) {
        // The request runs through HttpQueue, and both callbacks do nothing when the listener is
        // null.
        HttpQueue.addLoadTask(new StringRequest(buildPidListUrl(context, cid), new StringRequest.OnStringRequestListener() {
            @Override
            public void onError(String error) {
                if(listener != null) {
                    listener.onPidListLoadFailed(error);
                }
            }

            @Override
            public void onSuccess(String result) {
                if(listener != null) {
                    try {
                        // XStream starts from no allowed types and then permits only null,
                        // primitives, ArrayList, Pid and String. XML naming any other class fails
                        // and is reported through onPidListLoadFailed.
                        XStream xstream = new XStream(new DomDriver());
                        xstream.addPermission(NoTypePermission.NONE);
                        xstream.addPermission(NullPermission.NULL);
                        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                        xstream.allowTypes(new Class[] { ArrayList.class, Pid.class, String.class });
                        xstream.alias("item", Pid.class);
                        // Each "item" element maps to Pid. A reply whose root is not a list throws
                        // ClassCastException, which the catch below reports as a failure.
                        ArrayList<Pid> list = (ArrayList<Pid>) xstream.fromXML(result);
                        listener.onPidListLoaded(list);
                    } catch (Exception e) {
                        listener.onPidListLoadFailed(e.toString());
                    }
                }
            }
		}));
    }

}
