/*
 * Serves order PDFs and stored files through URLs that carry an ES256-signed token, so a link
 * works without a login. documentPath and filePath encode user, tenant, target and id into the
 * signed payload. handle verifies the token, restores the user as current subject, serves the
 * target and passes every other path to next. A new key pair is generated each time the class
 * loads, so links signed before a restart no longer verify.
 */
package lish.report;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.List;

import lish.Lisheane;
import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.security.Subject;

public class LisheaneDocumentHttpHandler  implements MjHttpHandler {
    public static final String PATH_DOCUMENT = "/document/";
	public static final String PATH_FILE = "/file/";

    /**
     * The index in this list is written into document tokens, so reordering it makes existing
     * tokens resolve to another class; Invoice is index 3.
     */
    private static final List<Class<? extends OrderBase<?, ?>>> classes = List.of(Offer.class, Sale.class, Delivery.class, Invoice.class, Purchase.class, Bill.class);
	
    private MjHttpHandler next;

    /**
     * Filled once by the static initializer and shared by all instances; the private key never
     * leaves this class.
     */
    private static ECKey jwk;
    private static ECKey jwkPublic;
    private static JWSSigner jwsSigner;
    private static JWSVerifier verifier;

    static {
        try {
            // P-256 is the curve ES256 requires, matching the header algorithm used when signing.
            jwk = new ECKeyGenerator(Curve.P_256)
                    .keyID(LisheaneDocumentHttpHandler.class.getSimpleName())
                    .generate();
            jwkPublic = jwk.toPublicJWK();
            jwsSigner = new ECDSASigner(jwk);
            verifier = new ECDSAVerifier(jwkPublic);
        } catch (JOSEException x) {
            throw new RuntimeException(x);
        }
    }

    public LisheaneDocumentHttpHandler(MjHttpHandler next) {
        this.next = next;
    }
    
    public static String documentPath(User user, Class<?> clazz, int id) {
        try {
            int classIndex = classes.indexOf(clazz);
            // For user 7 in tenant 2 and Invoice 15, the payload is "7,2,3,15".
            JWSObject jwsObject = new JWSObject(
                    new JWSHeader.Builder(JWSAlgorithm.ES256)
                            .keyID(jwk.getKeyID()).build(),
                    new Payload(user.getId() + "," + user.tenant + "," + classIndex + "," + id));

            jwsObject.sign(jwsSigner);
            // The compact serialization has no slashes, so it fits as one path segment after
            // /document/.
            return PATH_DOCUMENT + jwsObject.serialize();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    public static String filePath(User user, FileUtil.FileCategory fileCategory, String name) {
        try {
            JWSObject jwsObject = new JWSObject(
                    new JWSHeader.Builder(JWSAlgorithm.ES256)
                            .keyID(jwk.getKeyID()).build(),
                    new Payload(user.getId() + "," + user.tenant + "," + fileCategory + "," + name));

            jwsObject.sign(jwsSigner);
            // The name in the path is only for display; handle reads the name from the signed jwt
            // parameter.
            return PATH_FILE + name + "?jwt=" + jwsObject.serialize();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handle(MjHttpExchange exchange) {
        String path = exchange.getPath();
        boolean isDocument = path.startsWith(PATH_DOCUMENT);
		boolean isFile = path.startsWith(PATH_FILE);
		
		if (isDocument || isFile) {
            try {
				String jwt = null;
				if (isDocument) {
					// For documents the whole remainder of the path is the token.
					jwt = path.substring(PATH_DOCUMENT.length());
				} else {
					jwt = exchange.getParameter("jwt");
				}
                JWSObject jwsObject = JWSObject.parse(jwt);
                // A token signed by any other key gets 403.
                if (!jwsObject.verify(verifier)) {
                    exchange.sendForbidden();
                    return;
                }
                // Field order must match documentPath and filePath: user id, tenant, class index
                // or file category, id or file name (which may hold commas itself).
                String[] payloadStrings = jwsObject.getPayload().toString().split(",", 4);
                // Tenant stays 0 outside multi-tenant mode.
                Integer tenant = 0;
                // A subject carrying only the tenant is installed first, so the user lookup below
                // runs with that tenant current.
                if (LisheaneRepository.isMultiTenant()) {
                    tenant = Integer.parseInt(payloadStrings[1]);
                    User tempUser = new User();
                    tempUser.tenant = tenant;
                    Subject.setCurrent(new Subject(tempUser));
                }    
                
                User user = Backend.read(User.class, Integer.parseInt(payloadStrings[0]));
                // An unknown user id gets 403 even with a valid signature.
                if (user == null) {
                    exchange.sendForbidden();
                    return;
                }
                // The tenant comes from the token, overriding whatever the stored user holds.
                user.tenant = tenant;
                try {
                    Subject.setCurrent(new Subject(user));
                    if (isDocument) {
                        Class<? extends OrderBase<?, ?>> clazz = classes.get(Integer.parseInt(payloadStrings[2]));
                        OrderBase<?, ? extends PositionBase<?, ?>> order = (OrderBase) Backend.read(clazz, Integer.parseInt(payloadStrings[3]));
                        if (order == null) {
                            exchange.sendNotfound();
                            return;
                        }
                        // Printing is delegated to the application, and its bytes are sent as a
                        // PDF.
                        byte[] ba = ((Lisheane) Application.getInstance()).print(order);
                        exchange.sendResponse(200, ba, "application/pdf");
                    } else if (isFile) {
						FileUtil.FileCategory fileCategory = FileUtil.FileCategory.valueOf(payloadStrings[2]);
						// The file is looked up under the category's directory by the name from
						// the token.
						File file = new File(fileCategory.getDirectory(), payloadStrings[3]);
						if (!file.exists()) {
							exchange.sendNotfound();
							return;
						}
						byte[] data = Files.readAllBytes(file.toPath());
						exchange.sendResponse(200, data, "application/x-binary");
					}
                } finally {
                    // Clears the subject even when serving throws, so it does not stay set on this
                    // thread.
                    Subject.setCurrent(null);
                }
            } catch (JOSEException | ParseException x) {
                exchange.sendNotfound();
                return;
            } catch (Exception x) {
                exchange.sendResponse(500, x.getMessage(), "text/plain");
                return;
            }
        } else if (next != null) {
            next.handle(exchange);
        }
    }

}
