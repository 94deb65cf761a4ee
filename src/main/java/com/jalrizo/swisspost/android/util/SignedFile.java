/*
 * Checks a CMS (PKCS #7) signed blob and extracts its payload. verifyIntegrity parses the bytes
 * held since construction and verifies each signer's signature with its embedded certificate. It
 * then requires that certificate to chain to a system trust anchor, through the other embedded
 * certificates ordered by orderChain and validated by check, and to carry a fixed organization
 * name in its subject. Trust anchors come from the platform's default trust manager and are cached
 * in static fields on first use. getContent and getContentAsString parse the same bytes again to
 * return the encapsulated data.
 */
package com.jalrizo.swisspost.android.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SignedFile {

    private static final String LOG_TAG = "SignedFile";

    /**
     * Encoded CMS signed-data bytes; every method parses them anew rather than keeping a parsed
     * structure.
     */
    byte[] mFileData;

    /**
     * Lazily filled cache of anchors built from acceptedIssuers, shared by all instances and kept
     * for the life of the process once built.
     */
    private static Set<TrustAnchor> trustAnchors = null;

    private static X509Certificate[] acceptedIssuers = null;

    public SignedFile(byte[] data){
        // The array is kept as given, not copied, so later changes by the caller affect both
        // verification and content.
        mFileData = data;
    }

    public SignedFile(InputStream is) throws IOException {
        // Reads the stream to its end before delegating; closing the stream is left to the caller.
        this(readBytes(is));
    }


    /**
     * Any parse, certificate or verifier-building failure is logged and yields false.
     */
    public boolean verifyIntegrity(){
        boolean res = false;

        try {
            CMSSignedData cms = new CMSSignedData(mFileData);

            Store certs = cms.getCertificates();

            SignerInformationStore signers = cms.getSignerInfos();

            Collection c = signers.getSigners();

            Iterator it = c.iterator();

            // Stays null when there are no signers or no certificate matches a signer's ID, which
            // makes the result false. Each pass overwrites it, so the signer and certificate pair
            // checked last decides the result.
            Boolean value = null;

            // A null selector matches every certificate in the store, so this is the whole
            // embedded set, used as chain candidates.
            Collection<X509CertificateHolder> certList = certs.getMatches(null);

            while (it.hasNext())
            {

                SignerInformation signer = (SignerInformation) it.next();

                // Picks the embedded certificates that match this signer's identifier.
                Collection certCollection = certs.getMatches(signer.getSID());

                Iterator certIt = certCollection.iterator();

                while (certIt.hasNext())
                {
                    X509CertificateHolder cert = (X509CertificateHolder) certIt.next();

                    X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(cert);

                    // The && short-circuits, so the chain and organization checks run only when
                    // the signature verifies against this certificate's public key.
                    value = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))
                            && checkCertificateChain(cert,certList)
                            && checkOrganization(x509, "Post CH AG");
                }
            }

            res = (value != null && value.booleanValue());
        } catch (CMSException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        } catch (CertificateException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        } catch (OperatorCreationException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        }

        return res;
    }

    public byte[] getContent(){
        // Stays null when the bytes do not parse as CMS signed data; that failure is not logged.
        byte[] content = null;
        try {
            CMSSignedData cms = new CMSSignedData(mFileData);
            CMSProcessable processable = cms.getSignedContent();
            content = (byte[])processable.getContent();
        } catch (CMSException e) {
        }

        return content;
    }

    public String getContentAsString(){

        byte[] content = getContent();

        if (content != null){
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(content);
        }
        else {
            return null;
        }

    }

    /**
     * Any validation failure returns false rather than throwing, but a conversion failure escapes
     * as a RuntimeException.
     */
    private boolean checkCertificateChain(X509CertificateHolder cert, Collection<X509CertificateHolder> certHolders){
        List<X509CertificateHolder> certChain = new ArrayList<>(certHolders);

        // orderChain builds the path from index 0, so the signer certificate must lead. A second
        // copy from the store is only appended if it is the issuer of the current certificate.
        certChain.add(0, cert);

        X509Certificate[] x509CertChain = new X509Certificate[certChain.size()];
        for (int i = 0; i < certChain.size(); i++) {
            try {
                x509CertChain[i] = new JcaX509CertificateConverter().getCertificate(certChain.get(i));
            } catch (CertificateException e) {
                throw new RuntimeException("Unable to convert the certificate", e);
            }
        }

        boolean validate = true;

        try {
            // The self-signed root is dropped because PKIX expects the path to stop below a trust
            // anchor, and the anchors are supplied separately.
            check(orderChain(x509CertChain, true));
        } catch (Exception e) {
            validate = false;
        }

        return validate;
    }

    private boolean checkOrganization(X509Certificate x509, String organization){
        // Re-parses the subject DN into a BouncyCastle X500Name so its RDNs can be filtered by the
        // O attribute type.
        X500Name subject = X500Name.getInstance(x509.getSubjectX500Principal().getEncoded());

        // An O attribute of the subject must equal the organization, case-insensitively. For
        // example, "CN=X, O=Post CH AG, C=CH" matches and "O=Post CH AG Services" does not.
        for (RDN rdn : subject.getRDNs(BCStyle.O)) {
            for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
                if (BCStyle.O.equals(attribute.getType()) && organization.equalsIgnoreCase(IETFUtils.valueToString(attribute.getValue()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders the chain starting at the first certificate by following the issuers,
     * optionally dropping a trailing self-signed root.
     */
    public static X509Certificate[] orderChain(X509Certificate[] certs, boolean removeRootIfExists){
        List<X509Certificate> result = new ArrayList<>();

        // certs must be non-empty, and certs[0] is taken as the leaf.
        X509Certificate current = certs[0];

        result.add(current);

        for (int i = certs.length-1; i > 0; i--){
            for (X509Certificate x509 : certs){
                // The equals test stops a self-signed certificate from being appended as its own
                // issuer.
                if (x509.getSubjectDN().equals(current.getIssuerDN()) && !x509.equals(current)){
                    result.add(x509);
                    current = x509;
                }
            }
        }

        // Only a last certificate whose subject and issuer DNs are equal is dropped, and never
        // when it is the sole element.
        if (removeRootIfExists && (result.size() > 1) && (result.get(result.size()-1).getSubjectDN().equals(result.get(result.size()-1).getIssuerDN()))){
            result.remove(result.size()-1);
        }

        return result.toArray(new X509Certificate[result.size()]);
    }

    /**
     * Validates the given X.509 certificate chain with PKIX against the system trust anchors,
     * without revocation checking.
     *
     * @param certChain array with X509Certificate objects.
     * @return the PKIX validation result.
     */
    public static PKIXCertPathValidatorResult check(X509Certificate[] certChain)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertPathValidatorException, CertificateException, KeyStoreException {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final List<Certificate> certificates = new ArrayList<>();
        // The path keeps the array order, so the leaf must come first and the anchor must be left
        // out.
        Collections.addAll(certificates, certChain);

        final CertPath cp = cf.generateCertPath(certificates);

        // PKIXParameters throws InvalidAlgorithmParameterException if the anchor set is empty.
        final PKIXParameters params = new PKIXParameters(getTrustAnchors());

        final CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
        // With revocation off, no CRL or OCSP lookup is made; only the path itself is validated.
        params.setRevocationEnabled(false);
        return (PKIXCertPathValidatorResult) cpv.validate(cp, params);
    }

    private static Set<TrustAnchor> getTrustAnchors() throws NoSuchAlgorithmException, KeyStoreException {
        // Built once from the accepted issuers; later calls reuse the same set.
        if (trustAnchors == null) {
            trustAnchors = initTrustAnchors();
        }
        return trustAnchors;
    }

    private static Set<TrustAnchor> initTrustAnchors() throws NoSuchAlgorithmException, KeyStoreException {
        final Set<TrustAnchor> trustAnchors = new HashSet<>();

        final X509Certificate[] x509Certificates = getAcceptedIssuer();
        for (final X509Certificate x509Certificate : x509Certificates) {
            // Null name constraints mean each anchor is used without restrictions.
            trustAnchors.add(new TrustAnchor(x509Certificate, null));
        }

        return trustAnchors;
    }

    public static X509Certificate[] getAcceptedIssuer() throws NoSuchAlgorithmException, KeyStoreException {
        if (acceptedIssuers == null) {
            acceptedIssuers = initAcceptedIssuer();
        }
        // Returns a copy of the array so callers cannot reorder or replace the cached entries; the
        // certificates themselves are shared.
        return acceptedIssuers.clone();
    }

    private static X509Certificate[] initAcceptedIssuer() throws NoSuchAlgorithmException, KeyStoreException {
        X509Certificate[] acceptedIssuers = new X509Certificate[]{};
        final String alg = TrustManagerFactory.getDefaultAlgorithm();
        final TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);
        // A null KeyStore makes the factory use the platform's default trust store.
        tmFact.init((KeyStore) null);

        // Only the first X509TrustManager is used; if there is none, the result is an empty array,
        // which later makes check fail.
        for (TrustManager tm : tmFact.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                acceptedIssuers = ((X509TrustManager) tm).getAcceptedIssuers();
                break;
            }

        }
        return acceptedIssuers;
    }






    /**
     * Reads until the end of the stream and blocks for as long as the stream blocks.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = inputStream.read(buffer);
        while (len != -1) {
            byteBuffer.write(buffer, 0, len);
            len = inputStream.read(buffer);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
}
