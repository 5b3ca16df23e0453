/*
 * Evaluates a slash-separated path with optional bracket predicates against a MidasReportElement
 * tree. The expression is split into steps, and the recursive walk resolves a step against the
 * current element through get and filters the matches by that step's predicates. It then repeats
 * the next step for each match, depth-first, and collects only what the last step finds. The
 * overload with a flat flag can regroup several results under a new parent. JRXmlDataSource uses
 * these walks to build its row lists and to resolve field descriptions.
 */
package br.gov.tordetra.midas.jasperreports;

import br.gov.tordetra.midas.negocio.MidasReportElement;
import br.gov.tordetra.midas.negocio.MidasReportElementBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPathWalker {
    private static final String PATH_SEPARATOR = "/";
    

    private static final Logger log = LoggerFactory.getLogger(XPathWalker.class);

    /**
     * Processa o XPath passado, para geração dos nós.
     * 
     * @param root A partir deste root
     * @param xPathExpression Descrição do caminho para obter os nós seguintes
     * @param flat Se falso e houver mais de um resultado, os nós são agrupados em um novo pai
     * @return Retorna uma lista de MidasReportElements com os nós seguintes
     */
    public static List<MidasReportElement> nodes(MidasReportElement root, String xPathExpression, boolean flat) {
        // With flat false and three matches, the list returned holds one element built by
        // cloneToEmptyParentNode from root, with the three matches added to it. With one match, or
        // with flat true, the walk's list is returned as it is.
        List<MidasReportElement> result = nodes(root, xPathExpression);

        if (log.isDebugEnabled()) {
            log.debug("Result nodes[" + result.size() + "] for expression [" + xPathExpression + "]: \n"
                    + "\t\t" + result);
        }

        //Quando não é flat e há mais de um resultado, devemos retornar um MidasElement pai!
        if (!flat && result.size() > 1) {
            // Getting here needs more than one result, which only the recursive walk's ArrayList
            // can hold, so the clear and add below act on a modifiable list. The empty and "."
            // results never have more than one element.
            MidasReportElement newRoot = MidasReportElementBuilder.cloneToEmptyParentNode(root, null);

            //Vamos transferir todos os nos para este novo parent
            for (MidasReportElement element : result) {
                newRoot.add(element);
            }
            result.clear();
            result.add(newRoot);
        }

        if (log.isDebugEnabled()) {
            log.debug("FINAL Result[" + result.size() + "]: " + result);
        }

        return result;
    }


    /**
     * Empty or null input gives an immutable empty list, and exactly "." gives a fixed-size list
     * holding root itself. Any other input goes through the recursive walk, whose runtime failures
     * are logged and rethrown unchanged.
     */
    public static List<MidasReportElement> nodes(MidasReportElement root, String xPathExpression) {
        if (log.isDebugEnabled()) {
            log.debug("Getting nodes for expression: " + xPathExpression);
            log.debug("Root: " + root);
        }

        if (StringUtils.isEmpty(xPathExpression)) {
            return Collections.emptyList();
        }


        List<String> tokens = getTokensForXPath(xPathExpression);

        if (log.isDebugEnabled()) {

            log.debug("All tokens: " + tokens);
        }

        //'.' retorna o proprio no
        if (xPathExpression.equals(".")) {
            if (log.isDebugEnabled()) {
                log.debug("DOT expression. Return the node itself");
            }
            return Arrays.asList(root);
        }

        try {

            // Starts at step 0 with root as the context: pedido/item[2]/valor resolves pedido
            // under root, then the second item under each pedido, then valor under each of those.
            List<MidasReportElement> result = nodes(tokens, 0, root);
            if (log.isDebugEnabled()) {
                log.debug("Result[" + result.size() + "]: " + result);
            }

            return result;
        } catch (RuntimeException ex) {
            log.error(ex.toString(), ex);
            throw ex;
        }
    }

    /**
     * Results keep the order of the first step's matches, each followed by what its subtree
     * contributes. A step index past the end returns an empty list, and so does a step that finds
     * nothing, which ends that branch.
     */
    private static List<MidasReportElement> nodes(List<String> tokens, int tokenIndex, MidasReportElement root) {
        if (log.isDebugEnabled()) {
            log.debug("TokenIndex[" + tokenIndex + "]. All tokens[" + tokens.size() + "]: " + tokens);
        }
        
        if (tokenIndex >= tokens.size()) {
            if (log.isDebugEnabled()) {
                log.debug("No more tokens to process!");
            }
            return Collections.emptyList();
        }
        
        String token = tokens.get(tokenIndex);
        if (log.isDebugEnabled()) {
            log.debug("Getting nodes for token: [" + token + "]");
        }
        
        // A new mutable list for each call; processAllElementsForTokenIndex appends into it.
        List<MidasReportElement> nodes = new ArrayList<MidasReportElement>();

        List<MidasReportElement> queryResult = executeQueryOnElement(root, token);
        if (log.isDebugEnabled()) {
            log.debug("QueryResult [" + queryResult.size() + "] for token[" + token + "] at TokenIndex[" + tokenIndex + "]: \n"
                    + "\t\t" + queryResult);
        }

        // Intermediate steps only narrow the context; only the final step's matches reach the
        // result.
        if (hasMoreTokens(tokenIndex, tokens)) {
            tokenIndex++;
            if (log.isDebugEnabled()) {
                log.debug("We have more tokens to process!!!");
            }
            processAllElementsForTokenIndex(tokens, tokenIndex, nodes, queryResult);

        } else {
            if (log.isDebugEnabled()) {
                log.debug("NO more tokens to process.");
            }
            nodes.addAll(queryResult);
        }
        if (log.isDebugEnabled()) {
            log.debug("Returning nodes: " + nodes);
        }
        return nodes;
    }

    /**
     * Each step is parsed twice through XPathUtil, once for its predicates and once for its bare
     * name.
     */
    private static List<MidasReportElement> executeQueryOnElement(MidasReportElement element, String token) {
        if (log.isDebugEnabled()) {
            log.debug("Initial token: " + token);
        }

        List<XPathPredicate> predicates = XPathUtil.getXPathPredicate(token);
        String processedToken = XPathUtil.getTokenWithoutXPathPredicates(token);

        if (log.isDebugEnabled()) {
            log.debug("Predicates: " + predicates);
            log.debug("Processed token: " + processedToken);
        }

        //O token '.' e substituido pelo nome do proprio elemento
        if (".".equals(processedToken)) {
            if (log.isDebugEnabled()) {
                log.debug("Special DOT token. Replace with its own name");
            }
            // On an element named relatorio, the step "." queries get("relatorio").
            processedToken = element.getName();
        }

        List<MidasReportElement> queryResult = element.get(processedToken);

        //Faz a filtragem de acordo com os predicados (filtros ou números dos registros)
        queryResult = filterByPredicates(queryResult, predicates);

        if (log.isDebugEnabled()) {
            log.debug("FilteredResult: " + queryResult);
        }
        return queryResult;
    }

    /**
     * Returns the input list itself when there are no predicates or nothing to filter, and a new
     * list otherwise.
     */
    private static List<MidasReportElement> filterByPredicates(List<MidasReportElement> queryResult, List<XPathPredicate> predicates) {
        if (predicates.isEmpty()) {
            return queryResult;
        }

        if (queryResult.isEmpty()) {
            return queryResult;
        }

        List<MidasReportElement> filtered = new ArrayList<MidasReportElement>();
        int record = -1;

        if (predicates != null && predicates.size() > 0) {
            // The positional case: the bracket number counts from 1, so [1] gives index 0, while
            // [5] against three matches gives index 4 and [0] gives index -1, which the range
            // check skips, leaving the step empty.
            if (haveRecordNumber(predicates)) {
                //Para primeiro registro, informa [1] como predicado!
                //Precisamos converter para uma base 0
                record = predicates.get(0).intValue() - 1;
                if (log.isDebugEnabled()) {
                    log.debug("Getting record (base zero)[" + record + "] for query result elements: [" + queryResult.size() +"]");
                }
                //Se o registro nao existir, retorna uma lista vazia
                if (record >= 0 && record < queryResult.size()) {
                    //Pegar somente um registro pelo número
                    filtered.add(queryResult.get(record));
                }
            } else if (predicates.size() > 0 && predicates.get(0).selector) {
                // Selector predicates keep only the matches that satisfy all of them.
                filtered.addAll(filterUsingSelectors(queryResult, predicates));
            }
        } else if (log.isDebugEnabled()) {
            log.debug("NO predicates provided");
        }

        return filtered;
    }

    /**
     * Retorna os elementos que possuem subelementos atendendo a todos os
     * predicados informados.
     */
    private static Collection<? extends MidasReportElement> filterUsingSelectors(List<MidasReportElement> queryResult, List<XPathPredicate> predicates) {
        // An element is kept only if get(fieldName, fieldValue) returns something for each
        // predicate, and the inner loop stops at the first miss. So item[id='1'][tipo='A'] keeps,
        // in their original order, the items for which both lookups succeed.
        List<MidasReportElement> filtered = new ArrayList<MidasReportElement>();

        //Interagir para cada no encontrado pela query...
        for (MidasReportElement rootElement : queryResult) {

            boolean haveAllPredicates = true;
            for (XPathPredicate predicate : predicates) {
                if (log.isDebugEnabled()) {
                    log.debug("Current element: " + rootElement + "\n\t\tchildren: " + rootElement.getChildren());
                    log.debug("Current predicate: " + predicate);
                }
                //Por exemplo: ID
                List<MidasReportElement> subElements = rootElement.get(predicate.getFieldName(), predicate.getFieldValue());

                if (log.isDebugEnabled()) {
                    log.debug("SubElements: " + subElements);
                }

                //Se não possui um subelemento referente a este predicado
                if (subElements.isEmpty()) {
                    haveAllPredicates = false;
                    break;
                }

            }

            /*
             * Todas as expressões foram satisfeitas, trazer este item para 
             * a coleção final de "nodes"...
             * */
            if (haveAllPredicates) {
                filtered.add(rootElement);
            }
        }

        return filtered;
    }

    private static boolean haveRecordNumber(List<XPathPredicate> predicates) {
        // True only for a list of exactly one positional predicate such as [2]; selector lists
        // give false.
        return predicates.size() == 1 && !predicates.get(0).selector;
    }

    /**
     * Processa todos os "elements" para os diferentes "token" existentes,
     * acumulando os nós encontrados em "nodes".
     */
    private static void processAllElementsForTokenIndex(List<String> tokens, int tokenIndex, List<MidasReportElement> nodes, List<MidasReportElement> elements) {
        // Appends into the caller's nodes list in the order of elements, which keeps the final
        // result depth-first.
        for (MidasReportElement current : elements) {
            if (log.isDebugEnabled()) {
                log.debug("Current element to get nodes: " + current);
            }
            
            List<MidasReportElement> newNodes = nodes(tokens, tokenIndex, current);
            if (log.isDebugEnabled()) {
                log.debug("Nodes for element: " + newNodes);
            }
            
            nodes.addAll(newNodes);
        }
        if (log.isDebugEnabled()) {
            log.debug("All elements[" + elements.size() + "] processed for index[" + tokenIndex + "]");
        }
        
    }

    private static boolean hasMoreTokens(int tokenIndex, List<String> tokens) {
        // True while a later step exists: with three steps, indexes 0 and 1 give true and 2 gives
        // false.
        return tokenIndex < (tokens.size() - 1);
    }

    /**
     * Package-visible so that JRXmlDataSource can compare a match's name with the final step.
     */
    static List<String> getTokensForXPath(String xPathExpression) {
        List<String> tokens = new ArrayList<String>();

        //Se for uma expressão vazia, não tem o que fazer...

        if (StringUtils.isEmpty(xPathExpression)) {
            return tokens;
        }


        // All leading slashes are removed, so /relatorio/item and relatorio/item give the same
        // steps, and a path made only of slashes becomes the single step ".".
        if (xPathExpression.startsWith(PATH_SEPARATOR)) {
            //Remove o prefixo
            xPathExpression = StringUtils.stripStart(xPathExpression, PATH_SEPARATOR);

            if (StringUtils.isEmpty(xPathExpression)) {
                xPathExpression = ".";
            }
        }
       

        // StringUtils.split drops empty pieces, so a//b gives a and b, and a trailing slash adds
        // nothing.
        tokens.addAll(Arrays.asList(StringUtils.split(xPathExpression, PATH_SEPARATOR)));
        return tokens;
    }

   
}
