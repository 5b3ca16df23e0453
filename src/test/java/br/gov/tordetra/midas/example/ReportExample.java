/*
 * Example, not part of the library: fills the master report pedidos.jrxml, with its subreport
 * itens.jrxml, from an XML file through JRXmlDataSource, writes the filled report as a PDF and
 * prints it as CSV on stdout. Arguments: the XML file and, optionally, the PDF to write.
 */
package br.gov.tordetra.midas.example;

import br.gov.tordetra.midas.jasperreports.JRXmlDataSource;
import br.gov.tordetra.midas.jasperreports.JasperDataSourceFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

public class ReportExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ReportExample <xml file> [pdf file]");
            System.exit(2);
        }
        String pdf = args.length > 1 ? args[1] : "pedidos.pdf";
        JasperPrint print;
        try (InputStream xml = new FileInputStream(args[0])) {
            print = fill(xml);
        }
        JasperExportManager.exportReportToPdfFile(print, pdf);
        System.out.print(toCsv(print));
        System.err.println("PDF written to " + pdf);
    }

    /**
     * The master's rows are the pedido elements; the subreport takes the items of each one
     * through subDataSource("item").
     */
    public static JasperPrint fill(InputStream xml) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ITENS", compile("itens.jrxml"));
        JRXmlDataSource root = (JRXmlDataSource) JasperDataSourceFactory.createDataSource(xml, JRXmlDataSource.class);
        return JasperFillManager.fillReport(compile("pedidos.jrxml"), parameters, root.dataSource("pedido"));
    }

    public static String toCsv(JasperPrint print) throws Exception {
        StringWriter csv = new StringWriter();
        JRCsvExporter exporter = new JRCsvExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleWriterExporterOutput(csv));
        exporter.exportReport();
        return csv.toString();
    }

    private static JasperReport compile(String name) throws Exception {
        try (InputStream jrxml = ReportExample.class.getResourceAsStream("/example/" + name)) {
            return JasperCompileManager.compileReport(jrxml);
        }
    }
}
