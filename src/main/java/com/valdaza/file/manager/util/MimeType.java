/*
 * Maps a file name to a MIME type string by its extension. It first asks Android's MimeTypeMap,
 * and only when that lookup is skipped or gives nothing does it scan a hard-coded table of
 * lower-case extensions. The File overload reduces the file to its name and hands it to the String
 * overload, which does all of the work. No state is kept between calls, and the result is null
 * when neither source recognises the extension.
 */
package com.valdaza.file.manager.util;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * A holder for static lookups with no fields, so nothing needs to be created or initialised before
 * calling either method, and calls do not affect one another.
 */
public class MimeType {

	/**
	 * Resolves the type from the file's name alone: the path, the contents and whether the file
	 * exists play no part, and a directory whose name contains a dot gets a type like any file. A
	 * null file throws a NullPointerException at getName().
	 */
	public static String getMimeType(File file) {
		// File.getName() keeps only the last path segment, so "/sdcard/Music/Song.MP3" becomes
		// "Song.MP3" before the extension is taken.
		String filename = file.getName();
		// Delegating keeps one lookup path, so results for a File and for its bare name always
		// agree.
		return getMimeType(filename);
	}

	/**
	 * Returns the platform's answer when it has one, otherwise a value from the built-in table,
	 * otherwise null. Callers must treat null as "unknown type" rather than expect a default such
	 * as a generic binary type.
	 */
	public static String getMimeType(String filename) {
		// Starting at null is what makes null the result when no table branch below assigns a
		// value.
		String type = null;
		// The extension comes without its dot: "Song.MP3" gives "MP3".
		String ext = FileUtils.getExtension(filename);
		// The shown code calls length() on the extension without a null check, so
		// FileUtils.getExtension must return a non-null string. An empty extension skips the
		// platform lookup and drops into the table, where no key is empty, so it ends as null.
		if (ext.length() > 0) {
			// getSingleton() hands back the shared platform map, so fetching it on each call costs
			// no setup and no instance is cached here.
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is passed exactly as getExtension returned it, before any
			// lower-casing. For "Song.MP3" the platform is asked about "MP3", and only if it
			// answers null does the lower-cased "mp3" reach the table.
			type = mime.getMimeTypeFromExtension(ext);
			// The platform answer takes priority over the table even where both know the
			// extension, so editing a table entry only changes results on devices whose platform
			// map returns null for that extension. For example, "mp3" returns whatever the
			// platform reports, and the table's value is used only when the platform has no entry.
			if (type != null) return type;
		}
		// fall back to a built-in table for extensions the platform does not know
		ext = ext.toLowerCase();
		// Every key below is compared with equals against the lower-cased extension, so a key
		// containing an upper-case letter could never match; new keys must be written in lower
		// case. Keys may hold digits and punctuation such as "c++", "x-png" or "jfif-tbnl", and
		// these match only if getExtension returns exactly that text. The first matching branch
		// wins and the rest are skipped, so a key repeated further down would never take effect.
		// Several keys share one value, for example "jpg", "jpeg" and "jpe" all give "image/jpeg".
		// A trace: "photo.JPG" with no platform entry becomes "jpg" and returns "image/jpeg",
		// while "archive.7z" becomes "7z" and returns "application/x-lzma". The values are
		// returned as written, with no checks on their format. Lookup cost grows with the number
		// of branches, since a miss tests every key before giving up.
		if (ext.equals("3g2")) type = "audio/g3p";
		else if (ext.equals("3gp")) type = "video/g3p";
		else if (ext.equals("7z")) type = "application/x-lzma";
		else if (ext.equals("a")) type = "application/octet-stream";
		else if (ext.equals("abc")) type = "text/vnd.abc";
		else if (ext.equals("acgi")) type = "text/html";
		else if (ext.equals("acv")) type = "application/x-acv";
		else if (ext.equals("afl")) type = "video/animaflex";
		else if (ext.equals("ai")) type = "application/postscript";
		else if (ext.equals("aif")) type = "audio/aiff/";
		else if (ext.equals("aifc")) type = "audio/aifc";
		else if (ext.equals("aiff")) type = "audio/aiff";
		else if (ext.equals("amr")) type = "audio/amr";
		else if (ext.equals("apk")) type = "application/apk";
		else if (ext.equals("aps")) type = "application/mime";
		else if (ext.equals("arc")) type = "application/octet-stream";
		else if (ext.equals("arj")) type = "application/octet-stream";
		else if (ext.equals("asf")) type = "video/x-ms-asf";
		else if (ext.equals("asm")) type = "text/x-asm";
		else if (ext.equals("asp")) type = "text/asp";
		else if (ext.equals("asx")) type = "application/x-mplayer2";
		else if (ext.equals("au")) type = "audio/basic";
		else if (ext.equals("avi")) type = "video/avi";
		else if (ext.equals("avs")) type = "video/avs-video";
		else if (ext.equals("bin")) type = "application/octet-stream";
		else if (ext.equals("bm")) type = "image/bmp";
		else if (ext.equals("bmp")) type = "image/bmp";
		else if (ext.equals("boo")) type = "application/book";
		else if (ext.equals("book")) type = "application/book";
		else if (ext.equals("boz")) type = "application/x-bzip2";
		else if (ext.equals("bsh")) type = "application/x-bsh";
		else if (ext.equals("bz")) type = "application/x-bzip";
		else if (ext.equals("bz2")) type = "application/x-bzip2";
		else if (ext.equals("c")) type = "text/plain";
		else if (ext.equals("c++")) type = "text/plain";
		else if (ext.equals("cbr")) type = "application/x-cbr";
		else if (ext.equals("cbz")) type = "application/x-cbz";
		else if (ext.equals("cc")) type = "text/plain";
		else if (ext.equals("cdf")) type = "application/cdf";
		else if (ext.equals("cer")) type = "application/pkix-cert/";
		else if (ext.equals("cha")) type = "application/x-chat";
		else if (ext.equals("chat")) type = "application/x-chat";
		else if (ext.equals("class")) type = "application/java";
		else if (ext.equals("com")) type = "application/octet-stream";
		else if (ext.equals("conf")) type = "text/plain";
		else if (ext.equals("cpp")) type = "text/x-c";
		else if (ext.equals("crl")) type = "application/pkcs-crl";
		else if (ext.equals("crt")) type = "application/pkcs-cert";
		else if (ext.equals("csh")) type = "application/x-csh";
		else if (ext.equals("css")) type = "text/css";
		else if (ext.equals("csv")) type = "text/csv";
		else if (ext.equals("cxx")) type = "text/plain";
		else if (ext.equals("def")) type = "text/plain";
		else if (ext.equals("der")) type = "application/x-x509-ca-cert";
		else if (ext.equals("dif")) type = "video/x-dv";
		else if (ext.equals("dl")) type = "video/dl";
		else if (ext.equals("doc")) type = "application/msword";
		else if (ext.equals("docx")) type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		else if (ext.equals("dotx")) type = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
		else if (ext.equals("dump")) type = "application/octet-stream";
		else if (ext.equals("dv")) type = "video/x-dv";
		else if (ext.equals("dvi")) type = "application/x-dvi";
		else if (ext.equals("el")) type = "text/x-script.elisp";
		else if (ext.equals("env")) type = "application/x-envoy";
		else if (ext.equals("eps")) type = "application/postscript";
		else if (ext.equals("exe")) type = "application/octet-stream";
		else if (ext.equals("f")) type = "text/plain";
		else if (ext.equals("fif")) type = "image/fif";
		else if (ext.equals("fli")) type = "video/fli";
		else if (ext.equals("g")) type = "text/plain";
		else if (ext.equals("g3")) type = "image/g3fax";
		else if (ext.equals("gif")) type = "image/gif";
		else if (ext.equals("gl")) type = "video/gl";
		else if (ext.equals("gsd")) type = "audio/x-gsm";
		else if (ext.equals("gsm")) type = "audio/x-gsm";
		else if (ext.equals("gtar")) type = "application/x-gtar";
		else if (ext.equals("gz")) type = "application/x-gzip";
		else if (ext.equals("gzip")) type = "application/x-gzip";
		else if (ext.equals("h")) type = "text/plain";
		else if (ext.equals("hh")) type = "text/plain";
		else if (ext.equals("hlb")) type = "text/x-script";
		else if (ext.equals("hlp")) type = "application/hlp";
		else if (ext.equals("hqx")) type = "application/binhex";
		else if (ext.equals("htm")) type = "text/html";
		else if (ext.equals("html")) type = "text/html";
		else if (ext.equals("htmls")) type = "text/html";
		else if (ext.equals("htt")) type = "text/webviewhtml";
		else if (ext.equals("htx")) type = "text/html";
		else if (ext.equals("ico")) type = "image/x-icon";
		else if (ext.equals("idc")) type = "text/plain";
		else if (ext.equals("imap")) type = "application/x-httpd-imap";
		else if (ext.equals("inf")) type = "application/inf";
		else if (ext.equals("isu")) type = "video/x-isuvideo";
		else if (ext.equals("it")) type = "audio/it";
		else if (ext.equals("jam")) type = "audio/x-jam";
		else if (ext.equals("jar")) type = "application/x-compressed";
		else if (ext.equals("jav")) type = "text/plain";
		else if (ext.equals("java")) type = "text/plain";
		else if (ext.equals("jcm")) type = "application/x-java-commerce";
		else if (ext.equals("jfif")) type = "image/jpeg";
		else if (ext.equals("jfif-tbnl")) type = "image/jpeg";
		else if (ext.equals("jpe")) type = "image/jpeg";
		else if (ext.equals("jpeg")) type = "image/jpeg";
		else if (ext.equals("jpg")) type = "image/jpeg";
		else if (ext.equals("jps")) type = "image/x-jps";
		else if (ext.equals("js")) type = "application/x-javascript";
		else if (ext.equals("kar")) type = "audio/midi";
		else if (ext.equals("kml")) type = "application/vnd.google-earth.kml+xml";
		else if (ext.equals("kmz")) type = "application/vnd.google-earth.kmz";
		else if (ext.equals("ksh")) type = "application/x-ksh";
		else if (ext.equals("la")) type = "audio/nspaudio";
		else if (ext.equals("lam")) type = "audio/x-liveaudio";
		else if (ext.equals("lha")) type = "application/octet-stream";
		else if (ext.equals("lhx")) type = "application/octet-stream";
		else if (ext.equals("list")) type = "text/plain";
		else if (ext.equals("log")) type = "text/plain";
		else if (ext.equals("lsp")) type = "application/x-lisp";
		else if (ext.equals("lst")) type = "text/plain";
		else if (ext.equals("ltx")) type = "application/x-latex";
		else if (ext.equals("lzh")) type = "application/octet-stream";
		else if (ext.equals("lzma")) type = "application/x-lzma";
		else if (ext.equals("lzx")) type = "application/octet-stream";
		else if (ext.equals("m")) type = "text/plain";
		else if (ext.equals("m1v")) type = "video/mpeg";
		else if (ext.equals("m2a")) type = "audio/mpeg";
		else if (ext.equals("m2v")) type = "video/mpeg";
		else if (ext.equals("m3u")) type = "audio/x-mpegurl";
		else if (ext.equals("m4a")) type = "audio/mp4";
		else if (ext.equals("m4v")) type = "video/mp4";
		else if (ext.equals("man")) type = "application/x-troff-man";
		else if (ext.equals("map")) type = "application/x-navimap";
		else if (ext.equals("mar")) type = "text/plain";
		else if (ext.equals("mht")) type = "message/rfc822";
		else if (ext.equals("mhtml")) type = "message/rfc822";
		else if (ext.equals("mid")) type = "audio/midi";
		else if (ext.equals("midi")) type = "audio/midi";
		else if (ext.equals("mime")) type = "message/rfc822";
		else if (ext.equals("mjpg")) type = "video/x-motion-jpeg";
		else if (ext.equals("mm")) type = "application/base64";
		else if (ext.equals("mod")) type = "audio/mod";
		else if (ext.equals("moov")) type = "video/quicktime";
		else if (ext.equals("mov")) type = "video/quicktime";
		else if (ext.equals("movie")) type = "video/x-sgi-movie";
		else if (ext.equals("mp2")) type = "audio/mpeg";
		else if (ext.equals("mp3")) type = "audio/mpeg3";
		else if (ext.equals("mp4")) type = "video/mp4";
		else if (ext.equals("mpa")) type = "audio/mpeg";
		else if (ext.equals("mpe")) type = "video/mpeg";
		else if (ext.equals("mpeg")) type = "video/mpeg";
		else if (ext.equals("mpg")) type = "video/mpeg";
		else if (ext.equals("mpga")) type = "audio/mpeg";
		else if (ext.equals("mv")) type = "video/x-sgi-movie";
		else if (ext.equals("my")) type = "audio/make";
		else if (ext.equals("o")) type = "application/octet-stream";
		else if (ext.equals("odb")) type = "application/vnd.oasis.opendocument.database/";
		else if (ext.equals("odc")) type = "application/vnd.oasis.opendocument.chart";
		else if (ext.equals("odf")) type = "application/vnd.oasis.opendocument.formula";
		else if (ext.equals("odg")) type = "application/vnd.oasis.opendocument.graphics";
		else if (ext.equals("odi")) type = "application/vnd.oasis.opendocument.image";
		else if (ext.equals("odm")) type = "application/vnd.oasis.opendocument.text-master";
		else if (ext.equals("odp")) type = "application/vnd.oasis.opendocument.presentation";
		else if (ext.equals("ods")) type = "application/vnd.oasis.opendocument.spreadsheet";
		else if (ext.equals("odt")) type = "application/vnd.oasis.opendocument.text";
		else if (ext.equals("ogg")) type = "audio/ogg";
		else if (ext.equals("otg")) type = "application/vnd.oasis.opendocument.graphics-template";
		else if (ext.equals("oth")) type = "application/vnd.oasis.opendocument.text-web";
		else if (ext.equals("otp")) type = "application/vnd.oasis.opendocument.presentation-template";
		else if (ext.equals("ots")) type = "application/vnd.oasis.opendocument.spreadsheet-template";
		else if (ext.equals("ott")) type = "application/vnd.oasis.opendocument.text-template";
		else if (ext.equals("oxt")) type = "application/vnd.openofficeorg.extension";
		else if (ext.equals("p")) type = "text/x-pascal";
		else if (ext.equals("pas")) type = "text/pascal";
		else if (ext.equals("pbm")) type = "image/x-portable-bitmap";
		else if (ext.equals("pcl")) type = "application/x-pcl";
		else if (ext.equals("pct")) type = "image/x-pict";
		else if (ext.equals("pcx")) type = "image/x-pcx";
		else if (ext.equals("pdf")) type = "application/pdf";
		else if (ext.equals("pfunk")) type = "audio/make";
		else if (ext.equals("pgm")) type = "image/x-portable-graymap";
		else if (ext.equals("pic")) type = "image/pict";
		else if (ext.equals("pict")) type = "image/pict";
		else if (ext.equals("pl")) type = "text/plain";
		else if (ext.equals("plx")) type = "application/x-pixclscript";
		else if (ext.equals("pm")) type = "image/x-pixmap";
		else if (ext.equals("png")) type = "image/png";
		else if (ext.equals("pnm")) type = "image/x-portable-anymap";
		else if (ext.equals("pov")) type = "model/x-pov";
		else if (ext.equals("ppm")) type = "image/x-portable-pixmap";
		else if (ext.equals("pps")) type = "application/vnd.ms-powerpoint";
		else if (ext.equals("ppsx")) type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
		else if (ext.equals("ppt")) type = "application/vnd.ms-powerpoint";
		else if (ext.equals("pptx")) type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		else if (ext.equals("ps")) type = "application/postscript";
		else if (ext.equals("psd")) type = "application/octet-stream";
		else if (ext.equals("pwz")) type = "application/vnd.ms-powerpoint";
		else if (ext.equals("py")) type = "text/x-script.python";
		else if (ext.equals("pyc")) type = "application/x-bytecode.python";
		else if (ext.equals("qif")) type = "image/x-quicktime";
		else if (ext.equals("qt")) type = "video/quicktime";
		else if (ext.equals("qtc")) type = "video/x-qtc";
		else if (ext.equals("qti")) type = "image/x-quicktime";
		else if (ext.equals("qtif")) type = "image/x-quicktime";
		else if (ext.equals("ra")) type = "audio/x-realaudio";
		else if (ext.equals("ram")) type = "audio/x-pn-realqudio";
		else if (ext.equals("rar")) type = "application/x-rar-compressed";
		else if (ext.equals("ras")) type = "image/cmu-raster";
		else if (ext.equals("rast")) type = "image/cmu-raster";
		else if (ext.equals("rexx")) type = "text/x-script.rexx";
		else if (ext.equals("rf")) type = "image/vnd.rn-realflash";
		else if (ext.equals("rgb")) type = "image/x-rgb";
		else if (ext.equals("rm")) type = "application/vnd.rn-realmedia";
		else if (ext.equals("rmi")) type = "audio/midi";
		else if (ext.equals("rmm")) type = "audio/x-pn-realaudio";
		else if (ext.equals("rmp")) type = "audio/x-pn-realaudio";
		else if (ext.equals("rng")) type = "application/ringing-tones";
		else if (ext.equals("roff")) type = "application/x-troff";
		else if (ext.equals("rt")) type = "text/richtext";
		else if (ext.equals("rtf")) type = "text/richtext";
		else if (ext.equals("rtx")) type = "text/richtext";
		else if (ext.equals("rv")) type = "video/vnd.rn-realvideo";
		else if (ext.equals("s")) type = "text/x-asm";
		else if (ext.equals("s3m")) type = "audio/s3m";
		else if (ext.equals("saveme")) type = "application/octet-stream";
		else if (ext.equals("sbk")) type = "application/x-tbook";
		else if (ext.equals("scm")) type = "video/x-scm";
		else if (ext.equals("sdml")) type = "text/plain";
		else if (ext.equals("sdp")) type = "application/sdp";
		else if (ext.equals("sdr")) type = "application/sounder";
		else if (ext.equals("sea")) type = "application/sea";
		else if (ext.equals("set")) type = "application/set";
		else if (ext.equals("sgm")) type = "text/sgml";
		else if (ext.equals("sgml")) type = "text/sgml";
		else if (ext.equals("sh")) type = "application/x-sh";
		else if (ext.equals("shar")) type = "application/x-shar";
		else if (ext.equals("shtml")) type = "text/html";
		else if (ext.equals("sid")) type = "audio/x-psid";
		else if (ext.equals("sit")) type = "application/x-sit";
		else if (ext.equals("smi")) type = "application/smil";
		else if (ext.equals("smil")) type = "application/smil";
		else if (ext.equals("snd")) type = "audio/basic";
		else if (ext.equals("sol")) type = "application/solids";
		else if (ext.equals("spc")) type = "text/x-speech";
		else if (ext.equals("spr")) type = "application/x-sprite";
		else if (ext.equals("sprite")) type = "application/x-sprite";
		else if (ext.equals("src")) type = "application/x-wais-source";
		else if (ext.equals("ssm")) type = "application/streamingmedia";
		else if (ext.equals("svf")) type = "image/x-dwg";
		else if (ext.equals("svg")) type = "image/svg+xml";
		else if (ext.equals("svr")) type = "application/x-world";
		else if (ext.equals("swf")) type = "application/x-shockwave-flash";
		else if (ext.equals("t")) type = "application/x-troff";
		else if (ext.equals("talk")) type = "text/x-speech";
		else if (ext.equals("tar")) type = "application/x-tar";
		else if (ext.equals("tar.lzma")) type = "application/x-tar-lzma";
		else if (ext.equals("tbk")) type = "application/toolbook";
		else if (ext.equals("tcl")) type = "text/x-script.tcl";
		else if (ext.equals("tcsh")) type = "text/x-script.tcsh";
		else if (ext.equals("tex")) type = "application/x-tex";
		else if (ext.equals("texi")) type = "application/x-texinfo";
		else if (ext.equals("texinfo")) type = "application/x-texinfo";
		else if (ext.equals("text")) type = "text/plain";
		else if (ext.equals("tgz")) type = "application/x-tar-gz";
		else if (ext.equals("tif")) type = "image/tiff";
		else if (ext.equals("tiff")) type = "image/tiff";
		else if (ext.equals("tr")) type = "application/x-troff";
		else if (ext.equals("tsi")) type = "audio/tsp-audio";
		else if (ext.equals("tsp")) type = "audio/tsplayer";
		else if (ext.equals("tsv")) type = "text/tab-separated-values";
		else if (ext.equals("txt")) type = "text/plain";
		else if (ext.equals("prop")) type = "text/plain";
		else if (ext.equals("tzp")) type = "application/x-encrypted";
		else if (ext.equals("uri")) type = "text/uri-list";
		else if (ext.equals("uu")) type = "text/x-uuencode";
		else if (ext.equals("vcd")) type = "application/x-cdlink";
		else if (ext.equals("vcs")) type = "text/x-vcalendar";
		else if (ext.equals("vdo")) type = "video/vdo";
		else if (ext.equals("voc")) type = "audio/voc";
		else if (ext.equals("vox")) type = "audio/voxware";
		else if (ext.equals("vrml")) type = "application/x-vrml";
		else if (ext.equals("vsd")) type = "application/x-visio";
		else if (ext.equals("vst")) type = "application/x-visio";
		else if (ext.equals("war")) type = "application/x-compressed";
		else if (ext.equals("wav")) type = "audio/wav";
		else if (ext.equals("wma")) type = "audio/x-ms-wma";
		else if (ext.equals("wmf")) type = "windows/metafile";
		else if (ext.equals("wml")) type = "text/vnd.wap.wml";
		else if (ext.equals("wmv")) type = "video/wmv";
		else if (ext.equals("wri")) type = "application/mswrite";
		else if (ext.equals("x-png")) type = "image/png";
		else if (ext.equals("xbm")) type = "image/xbm";
		else if (ext.equals("xif")) type = "image/vnd.xiff";
		else if (ext.equals("xl")) type = "application/excel";
		else if (ext.equals("xls")) type = "application/vnd.ms-excel";
		else if (ext.equals("xlsx")) type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		else if (ext.equals("xlt")) type = "application/vnd.ms-excel";
		else if (ext.equals("xltx")) type = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
		else if (ext.equals("xm")) type = "audio/xm";
		else if (ext.equals("xml")) type = "text/xml";
		else if (ext.equals("xpix")) type = "application/x-vnd.ls-xpix";
		else if (ext.equals("xpm")) type = "image/xpm";
		else if (ext.equals("z")) type = "application/x-compressed";
		else if (ext.equals("zip")) type = "application/x-compressed";
		else if (ext.equals("zoo")) type = "application/octet-stream";
		else if (ext.equals("zsh")) type = "text/x-script.zsh";
		// This is reached in two ways: either the platform returned null, or the extension was
		// empty. In either case type holds the table's value if a branch matched, or the initial
		// null if none did. A name such as "notes.qwerty", unknown to both sources, therefore
		// yields null.
		return type;
	}
}
