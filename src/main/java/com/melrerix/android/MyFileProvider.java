package com.melrerix.android;

import android.support.v4.content.FileProvider;

/**
 * The plug-in's own FileProvider (authority &lt;package&gt;.fileProvider in the manifest, paths in
 * res/xml/file_paths.xml), so that it does not clash with a FileProvider of the game or another SDK.
 */
public class MyFileProvider extends FileProvider {
}
