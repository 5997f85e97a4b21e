package kd.mmc.pom.business.delay.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一级原因汇总节点
 */
public class CategoryNode {

    public String name;
    public String code;
    public int totalCount;
    /** 二级原因，按传入顺序，键为二级原因编码 */
    public Map<String, SubCategoryNode> subMap = new LinkedHashMap<>();

    /**
     * @param name 一级原因名称
     * @param code 一级原因编码
     * @param subPairs 二级原因 [编码0, 名称0, 编码1, 名称1, ...]
     */
    public CategoryNode(String name, String code, Object[] subPairs) {
        this.name = name;
        this.code = code;
        for (int i = 0; i + 1 < subPairs.length; i += 2) {
            String subCode = String.valueOf(subPairs[i]);
            subMap.put(subCode, new SubCategoryNode(subCode, String.valueOf(subPairs[i + 1])));
        }
    }
}
