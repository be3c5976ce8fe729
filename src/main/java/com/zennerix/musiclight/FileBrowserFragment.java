/*
 * Browses the file system one directory at a time, listing only the folders and .mp3 files whose
 * absolute path appears inside the path of an MP3 that the MediaStore knows about. currentPath is
 * static, so it survives recreation of the fragment and is read by BrowseAdapter. onCreateView
 * starts at external storage when it is unset. loadDirectory rescans the MediaStore, filters and
 * describes the children, sorts them folders-first and then by name, and installs a new
 * BrowseAdapter. navigateUp and openEntry update currentPath before reloading. Every load needs
 * recyclerView, so onCreateView must have run first.
 */
package com.zennerix.musiclight;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.musiclight.model.SearchQuery;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment extends Fragment{
    /**
     * Shared by all instances and read by BrowseAdapter to build song paths. It holds the folder
     * currently shown.
     */
    public static String currentPath;

    private RecyclerView recyclerView;
    public BrowseAdapter adapter;
    private ArrayList<SearchQuery> fileEntries;
    /**
     * Cleared and refilled on every loadDirectory call through scanMp3Files.
     */
    private ArrayList<String> mp3Paths;

    FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // The ".mp3" check is case-sensitive, so a name ending ".MP3" is dropped at this
            // stage.
            return (pathname.isDirectory() || pathname.getName().endsWith(".mp3"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_view, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.file_recycler_view);
        // Null only before the first view. After that the last browsed folder is kept, even across
        // new fragment instances.
        if (currentPath == null) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }
        // recyclerView must already be assigned here, because loadDirectory ends by attaching the
        // adapter to it.
        loadDirectory(currentPath, null);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return rootView;
    }

    /**
     * Rebuilds fileEntries from scratch for the given path and replaces the adapter. Earlier
     * entries are discarded.
     */
    private void loadDirectory(String path, Parcelable state) {
        this.fileEntries = new ArrayList<>();
        mp3Paths = new ArrayList<>();
        // The scan must run after mp3Paths is reset, because it only appends paths.
        scanMp3Files();

        File file = new File(path);
        // Keep only the entries whose path occurs in a known MP3 path
        List<File> matchingEntries = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory. The directory then
        // shows as empty.
        File[] children = file.listFiles(fileFilter);
        if (children != null) {
            for (int i=0; i<children.length; i++){
                for (int h=0; h<mp3Paths.size(); h++) {
                    // Containment test: folder "/x/Music" is kept when a known path such as
                    // "/x/Music/Album/a.mp3" contains it, and an MP3 file is kept when its own
                    // path is listed.
                    if (mp3Paths.get(h).contains(children[i].getAbsolutePath())) {
                        // One child can match many MP3 paths, so this check keeps a single copy.
                        if (!matchingEntries.contains(children[i]))
                            matchingEntries.add(children[i]);
                    }
                }
            }
        }
        List<File> entries = matchingEntries;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                File currentEntry = entries.get(i);
                // Hidden or unreadable entries are skipped entirely.
                if (!currentEntry.isHidden() && currentEntry.canRead()) {
                    if (currentEntry.isDirectory()) {
                        SearchQuery entry = new SearchQuery();
                        // On API 17 and later, storage aliases are collapsed by
                        // normalizeStoragePath. The label becomes currentPath when the folder is
                        // opened.
                        entry.setLabel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? normalizeStoragePath(currentEntry.getAbsolutePath()) : currentEntry.getAbsolutePath());
                        entry.setPattern(currentEntry.getName());
                        File[] files = currentEntry.listFiles();
                        int count=0;
                        // Counts the known MP3 paths containing this folder's path. For example,
                        // two MP3s anywhere below it give a title of "2".
                        for (int j=0; j<mp3Paths.size(); j++) {
                            if (mp3Paths.get(j).contains(currentEntry.getAbsolutePath())) {
                                count++;
                            }
                        }
                        // isExact is set to true only when the folder can be listed, and both
                        // count branches store the same text.
                        if (files != null) {
                            entry.setExact(true);
                            if (count == 1) {
                                entry.setTitle(count + "");
                            } else {
                                entry.setTitle(count + "");
                            }
                        }
                        fileEntries.add(entry);
                    } else {
                        SearchQuery entry = new SearchQuery();
                        // A file whose canonical path cannot be resolved is dropped from the
                        // listing.
                        try {
                            entry.setLabel(currentEntry.getCanonicalPath());
                        } catch (IOException e) {
                            continue;
                        }
                        entry.setPattern(currentEntry.getName());
                        String path1;
                        try {
                            path1 = currentEntry.getCanonicalPath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            path1 = "";
                        }
                        // Every extension branch below sets isExact false and an empty title, so
                        // all files end up as non-folder entries whatever their type.
                        if (getExtension(path1).equalsIgnoreCase("mp3") || getExtension(path1).equalsIgnoreCase("3gp") || getExtension(path1).equalsIgnoreCase("mp4") ||
                            getExtension(path1).equalsIgnoreCase("m4a") || getExtension(path1).equalsIgnoreCase("aac") || getExtension(path1).equalsIgnoreCase("ts") ||
                            getExtension(path1).equalsIgnoreCase("flac") || getExtension(path1).equalsIgnoreCase("mid") || getExtension(path1).equalsIgnoreCase("xmf") ||
                            getExtension(path1).equalsIgnoreCase("mxmf") || getExtension(path1).equalsIgnoreCase("midi") || getExtension(path1).equalsIgnoreCase("rtttl") ||
                            getExtension(path1).equalsIgnoreCase("rtx") || getExtension(path1).equalsIgnoreCase("ota") || getExtension(path1).equalsIgnoreCase("imy") ||
                            getExtension(path1).equalsIgnoreCase("ogg") || getExtension(path1).equalsIgnoreCase("mkv") || getExtension(path1).equalsIgnoreCase("wav")) {
                            entry.setExact(false);
                            entry.setTitle("");
                        } else if (getExtension(path1).equalsIgnoreCase("jpg") || getExtension(path1).equalsIgnoreCase("gif") || getExtension(path1).equalsIgnoreCase("png") ||
                                   getExtension(path1).equalsIgnoreCase("bmp") || getExtension(path1).equalsIgnoreCase("webp")) {
                            entry.setExact(false);
                            entry.setTitle("");
                        } else if (getExtension(path1).equalsIgnoreCase("3gp") || getExtension(path1).equalsIgnoreCase("mp4") ||
                                   getExtension(path1).equalsIgnoreCase("3gp") || getExtension(path1).equalsIgnoreCase("ts") ||
                                   getExtension(path1).equalsIgnoreCase("webm") || getExtension(path1).equalsIgnoreCase("mkv")) {
                            entry.setExact(false);
                            entry.setTitle("");
                        } else {
                            entry.setExact(false);
                            entry.setTitle("");
                        }
                        fileEntries.add(entry);
                    }
                }
            }
        }

        // First pass: ascending by name with String.compareTo, which is case-sensitive, so "B"
        // sorts before "a".
        Collections.sort(fileEntries, new Comparator() {
            public int compareByName(SearchQuery f1, SearchQuery f2) {
                return f1.getPattern().compareTo(f2.getPattern());
            }

            @Override
            public int compare(Object f1, Object f2) {
                return compareByName((SearchQuery) f1, (SearchQuery) f2);
            }
        });

        // Folders first; the stable sort keeps the name order within each group
        Collections.sort(fileEntries, new Comparator() {
            // Returns -1 when only f1 is a folder, 1 when only f2 is, and 0 when both are the same
            // kind.
            public int compareByType(SearchQuery f1, SearchQuery f2) {
                if (f1.isExact() == f2.isExact())
                    return 0;
                if (f1.isExact() && !f2.isExact())
                    return -1;
                return 1;
            }

            @Override
            public int compare(Object f1, Object f2) {
                return compareByType((SearchQuery) f1, (SearchQuery) f2);
            }
        });

        // A new adapter on every load. getActivity() must implement BrowseListener.
        adapter = new BrowseAdapter(getActivity(), fileEntries);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true, and changes nothing, when already at "/". Otherwise it moves to the canonical
     * parent, reloads and returns false. For example, "/storage/emulated/0" becomes
     * "/storage/emulated".
     */
    public boolean navigateUp() {
        boolean atRoot = true;
        if (!currentPath.equals("/")) {
            atRoot = false;
            File file = new File(currentPath);
            String parent = "";
            try {
                parent = file.getParentFile().getCanonicalPath();
            } catch (Exception e) {
                // On failure, parent stays "", and currentPath and the reload use that value.
                e.printStackTrace();
            }
            currentPath = parent;
            loadDirectory(parent, null);
        }
        return atRoot;
    }

    public void openEntry(int position) {
        // The label holds the folder's absolute path, normalized on newer API levels.
        String path = fileEntries.get(position).getLabel();
        // Only folder entries are opened. File entries are handled by BrowseAdapter's click
        // handler instead.
        if (fileEntries.get(position).isExact()) {
            currentPath = path;
            loadDirectory(path, null);
        }
    }

    public void scanMp3Files() {
        ContentResolver resolver = getActivity().getContentResolver();
        Uri trackUri = MediaStore.Files.getContentUri("external");
        // Restricts the query to rows whose media type is audio.
        String select = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        Cursor cursor = resolver.query(trackUri, null, select, null, MediaStore.MediaColumns.TITLE);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The DATA column holds the file's path on disk, which the containment checks
                    // compare against.
                    String mp3Path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Keeps only paths ending ".mp3" and skips duplicates.
                    if (mp3Path != null && mp3Path.endsWith(".mp3")) {
                        if (!mp3Paths.contains(mp3Path))
                            mp3Paths.add(mp3Path);
                    }
                }
            }
            cursor.close();
        }
    }

    public String getExtension(String path) {
        // Splits on literal dots and keeps the last piece: "song.Mp3" gives "Mp3", and a name
        // without a dot is returned whole.
        String[] parts = path.split("\\.");
        return parts[parts.length - 1];
    }

    @SuppressLint("SdCardPath")
    private String normalizeStoragePath(String path) {
        // Any listed alias of primary external storage, with or without a trailing slash, maps to
        // Environment.getExternalStorageDirectory(). Other paths pass through unchanged.
        if (path.equals("/storage/emulated/0")
                || path.equals("/storage/emulated/0/")
                || path.equals("/storage/emulated/legacy")
                || path.equals("/storage/emulated/legacy/")
                || path.equals("/storage/sdcard0")
                || path.equals("/storage/sdcard0/")
                || path.equals("/sdcard")
                || path.equals("/sdcard/")
                || path.equals("/mnt/sdcard")
                || path.equals("/mnt/sdcard/")) {

            return Environment.getExternalStorageDirectory().toString();

        } else
            return path;
    }
}
