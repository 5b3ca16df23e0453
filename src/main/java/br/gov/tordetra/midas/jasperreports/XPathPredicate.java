/*
 * One bracketed predicate of a path step, as XPathUtil parses it. A positional predicate such as
 * [2] holds its number as the field value and its bracket text as the group. A selector such as
 * [id='7'] keeps the text it was parsed from as the original group and splits it into a field name
 * (id) and a field value (7, without quotes), which XPathWalker looks up among each match's
 * children.
 */
package br.gov.tordetra.midas.jasperreports;

import org.apache.commons.lang.StringUtils;

public class XPathPredicate {

    /**
     * True for a selector such as [id='7'], false for a position such as [2].
     */
    public boolean selector;
    private String fieldName;
    private String fieldValue;
    private String group;
    private String originalGroup;

    public XPathPredicate(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * Parses a selector as matched, brackets included: [sala='12'] gives the field name sala and
     * the field value 12. Without an equals sign the whole text is the name and the value is null.
     */
    public XPathPredicate(String originalGroup) {
        this.originalGroup = originalGroup;
        String expression = StringUtils.removeEnd(StringUtils.removeStart(originalGroup, "["), "]");
        this.fieldName = StringUtils.trim(StringUtils.substringBefore(expression, "="));
        if (expression.contains("=")) {
            this.fieldValue = StringUtils.strip(StringUtils.substringAfter(expression, "=").trim(), "'\"");
        }
    }

    /**
     * The position of a positional predicate, counting from 1.
     */
    public int intValue() {
        return Integer.parseInt(fieldValue);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOriginalGroup() {
        return originalGroup;
    }

    @Override
    public String toString() {
        return "XPathPredicate [selector=" + selector + ", fieldName=" + fieldName + ", fieldValue=" + fieldValue + "]";
    }
}
