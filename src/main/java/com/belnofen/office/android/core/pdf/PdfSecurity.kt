/*
 * Uses PdfBox to test for, add and remove PDF password protection, writing each result to a stream
 * the caller supplies. encrypt and decrypt first reject files over 80 MB, then load the whole
 * document and close it in finally after saving. isWrongPassword lets callers tell a failed
 * decrypt load caused by a bad password apart from other errors.
 */
package com.belnofen.office.android.core.pdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.io.OutputStream
import java.security.SecureRandom

/**
 * PDF 加密/解密与安全相关处理。
 *
 * - [isEncrypted] 判断 PDF 是否加密。
 * - [encrypt] 为 PDF 设置「打开密码」（128 位密钥）。
 * - [decrypt] 用密码加载 PDF 并去除加密后保存。
 */
object PdfSecurity {

    /** 大文件保护：超过上限直接拒绝。 */
    private const val MAX_BYTES = 80L * 1024 * 1024

    /** 判断 PDF 是否加密。密码错误视为加密，其他加载失败视为未加密。 */
    fun isEncrypted(source: File): Boolean = try {
        // A file with only an owner password still loads here and reports true.
        PDDocument.load(source).use { it.isEncrypted }
    } catch (_: InvalidPasswordException) {
        true
    } catch (_: Exception) {
        false
    }

    /**
     * 为 PDF 设置「打开密码」（128 位密钥）。用户密码用于打开；所有者密码用于完全权限，
     * 留空时自动生成随机所有者密码。
     */
    fun encrypt(source: File, userPassword: String, ownerPassword: String = "", output: OutputStream) {
        require(userPassword.isNotEmpty()) { "请设置打开密码" }
        checkSize(source)
        val doc = PDDocument.load(source)
        try {
            val ap = AccessPermission().apply {
                setCanPrint(true)
                setCanExtractContent(true)
            }
            // A blank or whitespace-only owner password is replaced by a random one that the
            // caller never sees.
            val owner = ownerPassword.ifBlank { randomOwnerPassword() }
            val policy = StandardProtectionPolicy(owner, userPassword, ap).apply {
                encryptionKeyLength = 128
            }
            doc.protect(policy)
            doc.save(output)
        } finally {
            doc.close()
        }
    }

    /**
     * 去除 PDF 加密：用 [password] 加载后保存为不带安全处理的 PDF；
     * 未加密的文档直接原样保存。
     */
    fun decrypt(source: File, password: String, output: OutputStream) {
        checkSize(source)
        val doc = PDDocument.load(source, password)
        try {
            // Unencrypted input is saved again without setting the removal flag.
            if (!doc.isEncrypted) {
                doc.save(output)
                return
            }
            // The password has already opened the document, so this flag makes the save drop
            // encryption entirely.
            doc.isAllSecurityToBeRemoved = true
            doc.save(output)
        } finally {
            doc.close()
        }
    }

    /** 判断异常是否为密码错误。 */
    fun isWrongPassword(error: Throwable): Boolean = error is InvalidPasswordException

    private fun checkSize(file: File) {
        require(file.length() <= MAX_BYTES) { "文件过大（>80 MB），暂不支持处理" }
    }

    private fun randomOwnerPassword(): String = SecureRandom().run {
        val bytes = ByteArray(16).also { nextBytes(it) }
        // Sixteen random bytes, each written as two lowercase hex digits, give a 32-character
        // password.
        bytes.joinToString("") { "%02x".format(it) }
    }
}
