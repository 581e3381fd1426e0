package com.jalrotra.remote

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** The phone's TLS client identity: a self-signed RSA 2048 certificate made at pairing time. */
object AndroidTvCertFactory {
    class Material(val cert: X509Certificate, val keyPair: KeyPair)

    /** A fresh key pair and certificate, valid from yesterday for ten years. */
    fun create(): Material {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val keyPair = generator.generateKeyPair()
        val name = X500Name("CN=com.jalrotra.remote")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L),
            Date(now + 3650L * 86_400_000L), name, keyPair.public)
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        return Material(JcaX509CertificateConverter().getCertificate(builder.build(signer)), keyPair)
    }
}
