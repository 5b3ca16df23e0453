/*
 * Builds text data sources by reflection from an XML stream and can give them Brazilian Portuguese
 * locale and number settings.
 */
package br.gov.tordetra.midas.jasperreports;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Locale;

import net.sf.jasperreports.engine.data.JRAbstractTextDataSource;

public class JasperDataSourceFactory {

    /**
     * Cria um datasource a partir do XML informado. O parâmetro
     * <b>className</b> determina qual deve ser a classe do DataSource, que
     * precisa ter um construtor recebendo um InputStream.
     */
    public static JRAbstractTextDataSource creteDataSource(InputStream xml, String className) throws Exception {
        // The class must have a public constructor taking an InputStream and must extend
        // JRAbstractTextDataSource, or the cast fails. An exception thrown by that constructor
        // arrives wrapped in InvocationTargetException.
        Class<?> dataSourceClass = Class.forName(className);
        Constructor<?> c = dataSourceClass.getConstructor(InputStream.class);
        return (JRAbstractTextDataSource) c.newInstance(xml);
    }
    
    /**
     * Cria um datasource da classe <b>clz</b> a partir do XML informado,
     * configurado com locale pt_BR e padrão numérico "##0,00".
     */
    public static JRAbstractTextDataSource createDataSource(InputStream xml, Class<?> clz) throws Exception {
        JRAbstractTextDataSource jrXmlDS = creteDataSource(xml, clz.getName());
        // When the class is JRXmlDataSource, its derived sources receive these settings through
        // setTextAttributes.
        Locale locale = new Locale("pt", "BR");
        jrXmlDS.setLocale(locale);
        jrXmlDS.setNumberPattern("##0,00");

        return jrXmlDS;
    }
}
