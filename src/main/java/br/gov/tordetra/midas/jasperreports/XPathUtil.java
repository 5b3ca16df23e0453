/*
 * Parses the bracketed predicates that may follow one step of a path. A step ending in a bracketed
 * number, such as item[2], gives a single positional predicate. Otherwise every bracketed group,
 * such as [id='7'], becomes a selector predicate, and a step without brackets gives none.
 * getTokenWithoutXPathPredicates reuses that parse to strip the bracket text and return the bare
 * element name, which XPathWalker then queries.
 */
package br.gov.tordetra.midas.jasperreports;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPathUtil {

    private static final String SELECTOR_END = "\\]";
    private static final String SELECTOR_START = "\\[";
    /**
     * Matches a whole step made of any text, an opening bracket, digits and a closing bracket at
     * the end, so group 3 holds the number; item[abc] does not match.
     */
    private static final String RECORD_NUMBER_REGEX = "(.+)(" + SELECTOR_START + ")(\\d+)(" + SELECTOR_END + ")";
    public static Pattern recordNumberPredicatePattern = Pattern.compile(RECORD_NUMBER_REGEX);
    /**
     * Cria um grupo e nao grava o seu conteudo
     */
    public static final String NON_CAPTURING_GROUP_START = "(?:";
    public static final String ALFA_CHAR = ".";
    public static final String ONE_OR_MORE = "+";
    public static final String OPTIONAL = "?";
    public static final String GROUP_START = "(";
    public static final String GROUP_END = ")";
    /**
     * The class excludes the closing bracket, so each selector ends at its first ].
     */
    private static final String SELECTOR_GROUP_CLASS = "[^" + SELECTOR_END + "]";
    private static final String SELECTOR_EXPRESSION = SELECTOR_START + SELECTOR_GROUP_CLASS + ONE_OR_MORE + SELECTOR_END;
    private static final String GROUP2 = SELECTOR_EXPRESSION;
    private static final String SELECTOR_REGEX = SELECTOR_START + SELECTOR_GROUP_CLASS + ONE_OR_MORE + SELECTOR_END;
    public static Pattern selectorPredicatePattern = Pattern.compile(SELECTOR_REGEX);
    private static Logger log = LoggerFactory.getLogger(XPathUtil.class);

    /**
     * Analisa um token que possui algum seletor xpath e retorna os predicados
     * encontrados.
     *
     * Exemplos:
     *
     * - Para filtrar por um valor: <code><b>[Fieldname='XPTO']</b></code>
     *
     * - Para pegar registros em posições específicas: <code><b>[1]</b></code>
     */
    public static List<XPathPredicate> getXPathPredicate(String token) {
        if (log.isDebugEnabled()) {
            log.debug("Token: " + token);
            log.debug("SelectorRegEx: " + SELECTOR_REGEX);
        }

        List<XPathPredicate> ret = new ArrayList<XPathPredicate>();

        // matches tests the whole token, unlike find below. For item[2] group 3 is 2, and a
        // positional step returns at once without also being parsed for selectors.
        Matcher recordNumberMatcher = recordNumberPredicatePattern.matcher(token);
        if (log.isDebugEnabled()) {
            log.debug("RecourdNumberMatcher.Group count: " + recordNumberMatcher.groupCount());
        }

        //Se possui um número de registro entre colchetes
        if (recordNumberMatcher.matches()) {
            //Pegar o terceiro grupo
            String recordNumber = recordNumberMatcher.group(3);

            if (log.isDebugEnabled()) {
                log.debug("RecordNumber group: " + recordNumber);
            }

            // The bracket text [2] is stored so it can be stripped later, and selector false marks
            // the predicate as positional.
            XPathPredicate predicate = new XPathPredicate("", recordNumber);
            predicate.setGroup("[" + recordNumber + "]");
            predicate.selector = false;

            ret.add(predicate);

            return ret;
        }

        log.debug("Not a number.");

        //Se possui somente colchetes
        Matcher selectorMatcher = selectorPredicatePattern.matcher(token);
        // find scans for each group in turn, so item[id='1'][tipo='A'] yields two predicates in
        // that order.
        while (selectorMatcher.find()) {
            String group = selectorMatcher.group();
            if (log.isDebugEnabled()) {
                log.debug("SelectorMatcher group: " + group);
            }
            XPathPredicate predicate = new XPathPredicate(group);
            predicate.selector = true;
            ret.add(predicate);
        }

        return ret;
    }

    public static String getTokenWithoutXPathPredicates(String token) {
        List<XPathPredicate> predicates = XPathUtil.getXPathPredicate(token);
        if (log.isDebugEnabled()) {
            log.debug("CurrentToken: " + token);
            log.debug("All predicates: " + predicates);
        }

        if (predicates != null && predicates.size() > 0) {
            // A single positional predicate turns item[2] into item; StringUtils.replace removes
            // every occurrence of the bracket text.
            if (predicates.size() == 1 && !predicates.get(0).selector) {
                token = StringUtils.replace(token, predicates.get(0).getGroup(), "");
            } else if (predicates.size() > 0 && predicates.get(0).selector) {
                // For selectors, the getOriginalGroup text of each predicate is removed in turn,
                // so item[id='1'][tipo='A'] becomes item.
                for (XPathPredicate predicate : predicates) {
                    if (log.isDebugEnabled()) {
                        log.debug("Current predicate: " + predicate + ", originalGroup: " + predicate.getOriginalGroup());
                        log.debug("Token before removing predicate: " + token);
                    }
                    token = StringUtils.replace(token, predicate.getOriginalGroup(), "");
                    if (log.isDebugEnabled()) {
                        log.debug("Token after group removal: " + token);
                    }
                }
            }

        } else if (log.isDebugEnabled()) {
            log.debug("NO predicates for this token: " + token);
        }

        if (log.isDebugEnabled()) {
            log.debug("Predicates for Token [" + token + "] processed!");
        }

        // A token without brackets comes back unchanged.
        return token;
    }

}
