// Stand-in for Google Drive's query Filter: an inert condition (the local Drive never trashes a file).
package com.google.android.gms.drive.query;

public interface Filter {
}
