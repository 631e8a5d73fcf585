package lish.frontend.swing;

import java.awt.Color;
import java.time.YearMonth;
import java.util.List;

import lish.frontend.LiquidityInOutPage;
import lish.frontend.LiquidityInOutPage.LiquidityInOutItem;
import lish.frontend.LiquidityInOutPage.LiquidityInOutLoader;
import lish.model.admin.Settings;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

/**
 * Swing version of LiquidityInOutPage: a bar chart of the money into and out of the liquid
 * accounts per month, the oldest month on the left.
 */
public class SwingLiquidityInOutPage implements Page {

	@Override
	public String getTitle() {
		return Resources.getString(LiquidityInOutPage.class);
	}

	/**
	 * A ChartPanel that is also IContent, so getContent can return the chart directly.
	 */
	private class ChartContent extends ChartPanel implements Frontend.IContent {
		private static final long serialVersionUID = 1L;

		public ChartContent(JFreeChart chart) {
			super(chart);
		}
	}

	@Override
	public Frontend.IContent getContent() {
		// Loads LiquidityInOutPage.MONTHS months ending with the current month. The data is loaded
		// again each time the content is built.
		List<LiquidityInOutItem> items = Backend.execute(new LiquidityInOutLoader(YearMonth.now(), LiquidityInOutPage.MONTHS));

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String seriesIn = "Eingang";
		String seriesOut = "Ausgang";
		// The loader gives the latest month first, the chart shows the months in time order.
		for (int i = items.size() - 1; i >= 0; i--) {
			LiquidityInOutItem item = items.get(i);
			dataset.addValue(item.moneyIn, seriesIn, item.period);
			dataset.addValue(item.moneyOut, seriesOut, item.period);
		}

		// The title and the domain axis stay empty. The range axis is labelled with the currency
		// from Settings.
		JFreeChart chart = ChartFactory.createBarChart("", // chart title
				"", // domain axis label
				Settings.get().currency, // range axis label
				dataset); // data
		// Series indexes follow the order of the first addValue calls: 0 is "Eingang" and 1 is
		// "Ausgang".
		chart.getCategoryPlot().getRenderer().setSeriesPaint(0, new Color(40, 160, 70));
		chart.getCategoryPlot().getRenderer().setSeriesPaint(1, new Color(220, 60, 50));

		return new ChartContent(chart);
	}

}
