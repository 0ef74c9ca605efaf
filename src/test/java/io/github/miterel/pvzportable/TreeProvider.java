package io.github.miterel.pvzportable;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves a temporary folder as the system's folder picker would; document ids are absolute paths. */
public class TreeProvider extends DocumentsProvider {
    /** Registers the provider and returns the tree URI that picking dir gives. */
    static Uri tree(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.tree";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(info.authority, dir.getPath());
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }
    @Override public Cursor queryDocument(String id, String[] projection) { throw new UnsupportedOperationException(); }
    @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent + "/"); }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : new File(parent).listFiles()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath()).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
