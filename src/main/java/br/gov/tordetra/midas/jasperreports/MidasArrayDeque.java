/*
 * A plain ArrayDeque with no added behaviour; the serialVersionUID is declared because ArrayDeque
 * is Serializable.
 */
package br.gov.tordetra.midas.jasperreports;

import java.util.ArrayDeque;
import java.util.Deque;

public class MidasArrayDeque<T> extends ArrayDeque<T> implements Deque<T> {

	private static final long serialVersionUID = 1L;

}
