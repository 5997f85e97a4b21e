/*
 * One short material, with its stock entry ID and its second-level cause.
 */
package kd.mmc.pom.business.delay.model;

/**
 * 齐套短缺物料
 */
public class KittingShortageItem {

    public String materialCode;
    /** 备料分录ID */
    public Long stockEntryId;
    public String subCategoryCode;
    public String subCategoryName;
}
