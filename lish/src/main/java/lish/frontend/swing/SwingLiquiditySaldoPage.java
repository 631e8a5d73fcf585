/*
 * Shows the liquidity balance of the past month as a JFreeChart line chart in the Swing frontend.
 * getContent runs the report loader in the backend. It puts each item's saldo into a category
 * dataset keyed by its formatted date and wraps the chart in a ChartPanel that also serves as
 * frontend content.
 */
package lish.frontend.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.time.LocalDate;
import java.util.List;

import lish.backend.report.LiquiditySaldoReportLoader;
import lish.frontend.LiquiditySaldoPage;
import lish.model.admin.Settings;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.DateUtils;
import org.minimalj.util.resources.Resources;

public class SwingLiquiditySaldoPage implements Page {

    @Override
    public String getTitle() {
        return Resources.getString(LiquiditySaldoPage.class);
    }

    /**
     * Subclassed only so the chart panel can be returned as Frontend.IContent.
     */
    private class ChartContent extends ChartPanel implements Frontend.IContent {
        private static final long serialVersionUID = 1L;

        public ChartContent(JFreeChart chart) {
            super(chart);
        }
    }

    @Override
    public Frontend.IContent getContent() {
        // The window runs from one month ago to today, for example 15 February to 15 March.
        List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusMonths(1), LocalDate.now()));

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String series1 = "Saldo";
        for (LiquiditySaldoReportLoader.LiquiditySaldoReportItem item : liquiditySaldo) {
            String date = DateUtils.format(item.date);
            // Categories are formatted date strings, and a repeated string replaces the earlier
            // value in the dataset.
            dataset.addValue(item.saldo, series1, date);
        }

        JFreeChart chart = ChartFactory.createLineChart("", // chart title
                "", // domain axis label
                Settings.get().currency, // range axis label
                dataset); // data
        chart.getCategoryPlot().getRenderer().setSeriesPaint(0, new Color(70, 80, 255));
        chart.getCategoryPlot().getRenderer().setSeriesStroke(0, new BasicStroke(2.0f));

        return new ChartContent(chart);
    }

}
