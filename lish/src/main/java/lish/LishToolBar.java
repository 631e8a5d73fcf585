/*
 * Adds a "Neu erstellen ..." button to the Swing tool bar that opens a popup menu of creation
 * actions. The menu offers three sale types, a new person, a new contact, an article and a manual
 * account transaction. Each entry is a framework action or editor adapted into a Swing action. The
 * nested classes supply the defaults for new objects, their saving and the page shown afterwards.
 */
package lish;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.article.ArticleCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.order.OrderEditor;
import lish.frontend.person.ContactTablePage;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.SwingToolBar;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;

class LishToolBar extends SwingToolBar {
    private static final long serialVersionUID = 1L;

    /**
     * The icon path is Lish's package name with dots turned into slashes, for example package lish
     * gives lish/add.svg.
     */
    private static final Icon ICON_ADD = new FlatSVGIcon(Lish.class.getPackage().getName().replace(".", "/") + "/add.svg");

    public LishToolBar(SwingFrame frame) {
        super();
    }


    @Override
    protected void fillToolBar() {
        // The menu is built once per fillToolBar call and reused on every click; it opens below
        // the button, 2 pixels from its left edge and at the button's height.
        LishNewPopupMenu popupMenu = new LishNewPopupMenu();
        JButton button = new JButton("Neu erstellen ...", ICON_ADD);
        button.addActionListener(e -> {
            popupMenu.show(button, 2, button.getHeight());
        });
        add(button);
        // The custom button is added before the base class fills the rest, so it comes first.
        super.fillToolBar();
    }

    public static class LishNewPopupMenu extends JPopupMenu {
        private static final long serialVersionUID = 1L;

        public LishNewPopupMenu() {
            add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.delivery)));
            add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.direct)));
            add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.service)));
            // Separators split the entries into sales, people and contacts, articles, and finance.
            add(new JSeparator());
            add(SwingFrontend.adaptAction(new NewPersonAction()));
            add(SwingFrontend.adaptAction(new NewContactAction()));
            add(new JSeparator());
            add(SwingFrontend.adaptAction(new ArticleCreator(ArticleBase.ArticleType.article)));
            add(new JSeparator());
            add(SwingFrontend.adaptAction(new ManualAccountTransactionEditor()));
        }
    }

    public static class NewPersonAction extends PersonEditor {

        public NewPersonAction() {
            super(person(), PersonForm.PersonFormType.NEW_PERSON);
        }

        /**
         * Each new person draws the next person number through a backend transaction and takes its
         * address country from Settings.
         */
        private static Person person() {
            Person person = new Person();
            person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
            person.address.country = Settings.get().country;
            return person;
        }

        @Override
        protected Person createObject() {
            // the action stays in the tool bar: each opening takes its own number
            return person();
        }

        @Override
        protected String getResourceName() {
            // The resource key is the simple class name, "Person".
            return Person.class.getSimpleName();
        }

        @Override
        protected void finished(Person person) {
            Frontend.show(new PersonPage(person));
        }
    }


    public static class NewContactAction extends Editor.NewObjectEditor<Contact> {

        @Override
        protected String getResourceName() {
            return Contact.class.getSimpleName();
        }

        @Override
        protected Form<Contact> createForm() {
            // The raw cast lets ContactForm be returned as a Form<Contact>.
            return (Form) new ContactTablePage.ContactForm(false);
        }

        @Override
        protected Contact save(Contact contact) {
            return Backend.save(contact);
        }

        @Override
        protected void finished(Contact result) {
            // The saved contact is not used here; after saving, the contact table page is shown.
            Frontend.show(new ContactTablePage());
        }
    }


    public static class NewSaleAction extends Action {

        private final Sale.SaleType saleType;

        public NewSaleAction(Sale.SaleType saleType) {
            this.saleType = saleType;
        }

        @Override
        protected String getResourceName() {
            // The key combines type and constant, for example "SaleType.delivery".
            return Sale.SaleType.class.getSimpleName() + "." + saleType.name();
        }

        @Override
        public void run() {
            // No sale editor opens when assertArticleAvailable returns false.
            if (!OrderEditor.assertArticleAvailable()) {
                return;
            }
            NewSaleMenu.NewSaleEditModel newSale = new NewSaleMenu.NewSaleEditModel();
            // The edit model carries only the sale type; direct sales go to DirectSaleCreator,
            // while delivery and service go to SaleCreator.
            newSale.newSaleType = saleType;
            (saleType == Sale.SaleType.direct ? new DirectSaleCreator(newSale) : new SaleCreator(newSale)).run();
        }
    }


}
