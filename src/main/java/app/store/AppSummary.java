/*
 * Holds one list row as built by AppRepository.queryList, with immutable values except rowType.
 * The shorter constructors fill placeholder values and set rowType, and intColumn maps a column
 * name to one of the integer fields, falling back to 0.
 */
package app.store;

public class AppSummary {
    public final String id;
    public final String type;
    public final int index;
    public final int favorite;
    public final String name;
    public final String image;
    public final String memo;
    public final String groupIdentify;
    public final int groupIndex;
    public final String membercardUrl;
    public final String optionPrecheck;
    public final String noticeDate;
    /**
     * The only mutable field; the full constructor resets it to 0, so only the rowType constructor
     * gives it another value.
     */
    public int rowType;

    public AppSummary() {
        this(0);
    }

    public AppSummary(int rowType) {
        // Placeholders are "default" for the type, "000" for the precheck option, "0" for the
        // notice date, and empty strings or zero elsewhere; rowType is assigned after the call
        // because the delegated constructor sets it to 0.
        this("", "default", 0, 0, "", "", "", "", 0, "", "000", "0", "", 0);
        this.rowType = rowType;
    }

    public AppSummary(String id, String type, int index, int favorite, String name, String image, String memo,
            String groupIdentify, int groupIndex, String membercardUrl, String optionPrecheck, String noticeDate,
            String serviceCode, int unused) {
        this.id = id;
        this.type = type;
        this.index = index;
        this.favorite = favorite;
        this.name = name;
        this.image = image;
        this.memo = memo;
        this.groupIdentify = groupIdentify;
        this.groupIndex = groupIndex;
        this.rowType = 0;
        this.membercardUrl = membercardUrl;
        this.optionPrecheck = optionPrecheck;
        this.noticeDate = noticeDate;
    }

    /**
     * A null or empty name and "app_index" both give index, the favorite and group-index column
     * names give their fields, and any other name gives 0; for example "app_group_index" returns
     * groupIndex.
     */
    public int intColumn(String columnName) {
        if (columnName == null || columnName.isEmpty()) {
            return this.index;
        } else if (columnName.equals("app_index")) {
            return this.index;
        } else if (columnName.equals("app_option_favorite")) {
            return this.favorite;
        } else if (columnName.equals("app_group_index")) {
            return this.groupIndex;
        }
        return 0;
    }
}
