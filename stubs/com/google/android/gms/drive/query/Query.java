// Stand-in for Google Drive's Query: inert; local queries list every file of the folder, newest first by creation time.
package com.google.android.gms.drive.query;

public class Query {
    private Query() {
    }

    public static class Builder {
        public Builder setSortOrder(SortOrder sortOrder) {
            return this;
        }

        public Builder addFilter(Filter filter) {
            return this;
        }

        public Query build() {
            return new Query();
        }
    }
}
