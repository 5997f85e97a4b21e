/*
 * Holds one cause hit, linking a work-order entry to a first-level and a second-level cause, each
 * with a code and a name, plus a free-text detail.
 */
package kd.mmc.pom.business.delay.model;

/**
 * 一条延期原因命中：某分录命中某一级/二级原因
 */
public class CauseHit {

    public String category;
    public String categoryName;
    public String subCategory;
    public String subCategoryName;
    public DelayedEntry entry;
    public Long entryId;
    /** 命中明细说明 */
    public String detail;

    public CauseHit(String category, String categoryName, String subCategory, String subCategoryName,
                    DelayedEntry entry, String detail) {
        this.category = category;
        this.categoryName = categoryName;
        this.subCategory = subCategory;
        this.subCategoryName = subCategoryName;
        this.entry = entry;
        // The entry ID is copied once at construction, so it stays readable when entry is null and
        // does not follow later changes to entry.entryId.
        this.entryId = entry == null ? null : entry.entryId;
        this.detail = detail;
    }
}
