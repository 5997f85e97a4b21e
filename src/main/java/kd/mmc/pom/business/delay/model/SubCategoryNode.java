/*
 * Tallies one second-level cause. Callers update count and hitEntryIds, and nothing here keeps the
 * two in step.
 */
package kd.mmc.pom.business.delay.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 二级原因汇总节点
 */
public class SubCategoryNode {

    public String code;
    public String name;
    public int count;
    /** 已计数的分录ID（去重） */
    public Set<Long> hitEntryIds = new HashSet<>();

    public SubCategoryNode(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
