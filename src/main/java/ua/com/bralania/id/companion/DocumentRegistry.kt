/*
 * Defines a shared document contract, a category enum and four data classes whose constructor
 * defaults make up a complete sample document each. Most text fields pass a key and a Ukrainian
 * string to AppLocaleManager.tKey, and this runs each time an instance is built with defaults.
 * getAllRegisteredDocuments builds one instance of each class with no arguments. Code that works
 * with the result reads it through the DigitalDocument properties.
 */
package ua.com.bralania.id.companion

object DocumentRegistry {

    // 1. Уніфікована сигнатура документів у реєстрі
    interface DigitalDocument {
        /**
         * The format varies by type: the passport uses series plus number, the tax card repeats
         * its taxNumber digits, and the vehicle card's value comes from tKey, so nothing should
         * parse this as one fixed pattern.
         */
        val documentId: String
        /**
         * Each class defaults this to its own category, but it is an ordinary constructor
         * parameter, so a caller can pass a different one and nothing checks that it matches.
         */
        val category: DocumentCategory
        /**
         * Filled when the instance is constructed and stored as a val, so an instance keeps the
         * string it got even if tKey would later return something else.
         */
        val localizedTitle: String
        val issuerAuthority: String
        val isVerified: Boolean
        /**
         * Plain display text, not a structured level: the level number is inside strings such as
         * "Рівень 3 • Substantial", and the corporate pass uses an untranslated value.
         */
        val eidasTrustLevel: String
        
        // Чи доступний документ
        val isAvailable: Boolean 
    }

    // 2. Класифікація типів документів
    enum class DocumentCategory {
        /**
         * Declaration order sets each entry's ordinal and the order of values(), so reordering
         * entries changes both.
         */
        IDENTITY_PASSPORT,
        TAX_REGISTRATION,
        TRANSPORT_VEHICLE,
        TRUST_CERTIFICATE,
        CORPORATE_BADGE,
        ACADEMIC_STUDENT
    }

    // 3. Структура біометричного ID-паспорта громадянина
    data class BiometricPassport(
        override val documentId: String = "EX 849201",
        override val category: DocumentCategory = DocumentCategory.IDENTITY_PASSPORT,
        override val localizedTitle: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k7b1080", "Паспорт громадянина"),
        override val issuerAuthority: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k99e0f8", "ДМС України • 8011"),
        override val isVerified: Boolean = true,
        override val eidasTrustLevel: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k9f930c", "Рівень 4 • eIDAS High"),
        override val isAvailable: Boolean = true,
        val fullName: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k368fa1", "ВЛАСНИК АКАУНТУ"),
        val birthDate: String = "12.05.1994",
        val taxId: String = "3446701294",
        val expiryDate: String = "12.05.2034"
    ) : DigitalDocument

    // 4. Структура реєстраційної картки податкової служби (РНОКПП)
    data class TaxIdentityCard(
        override val documentId: String = "3446701294",
        override val category: DocumentCategory = DocumentCategory.TAX_REGISTRATION,
        override val localizedTitle: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.kc530ff", "Картка платника податків (РНОКПП)"),
        override val issuerAuthority: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k2bcd80", "Державна податкова служба"),
        override val isVerified: Boolean = true,
        override val eidasTrustLevel: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k1a3b54", "Рівень 4 • High"),
        override val isAvailable: Boolean = true,
        val taxNumber: String = "3446701294",
        val fullName: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k368fa1", "ВЛАСНИК АКАУНТУ")
    ) : DigitalDocument

    // 5. Свідоцтво про реєстрацію транспортного засобу
    data class VehicleRegistrationCard(
        override val documentId: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k2c004a", "СХХ 491028"),
        override val category: DocumentCategory = DocumentCategory.TRANSPORT_VEHICLE,
        override val localizedTitle: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.kb8d7d5", "Свідоцтво про реєстрацію ТЗ"),
        override val issuerAuthority: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k8ecbc2", "Сервісний центр МВС"),
        override val isVerified: Boolean = true,
        override val eidasTrustLevel: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.k74a226", "Рівень 3 • Substantial"),
        override val isAvailable: Boolean = false,
        val licensePlate: String = "KA 7744 BC",
        val vehicleModel: String = "VOLVO XC90 RECHARGE",
        val vinCode: String = "YV4A22PK0M1******"
    ) : DigitalDocument

    // 6. Корпоративний безконтактний пропуск
    data class CorporateAccessPass(
        override val documentId: String = "CORP-94821",
        override val category: DocumentCategory = DocumentCategory.CORPORATE_BADGE,
        override val localizedTitle: String = AppLocaleManager.tKey("companion.kt.DocumentRegistry.kd027b3", "Корпоративний пропуск VELTARA"),
        override val issuerAuthority: String = "VELTARA Security Infrastructure",
        override val isVerified: Boolean = true,
        override val eidasTrustLevel: String = "Hardware Enclave Level 4",
        override val isAvailable: Boolean = false,
        val employeeRole: String = "Lead Solutions Architect",
        val nfcAccessZone: String = "ZONE_ALPHA_SECURE"
    ) : DigitalDocument

    // Повертає всі зареєстровані документи з типовими значеннями
    fun getAllRegisteredDocuments(): List<DigitalDocument> {
        // Returns a read-only list in fixed order: passport, tax card, vehicle card, corporate
        // pass. Each call builds new instances and calls tKey again. Because these are data
        // classes, results from two calls compare equal whenever the strings match. Two of the
        // four have isAvailable false.
        return listOf(
            BiometricPassport(),
            TaxIdentityCard(),
            VehicleRegistrationCard(),
            CorporateAccessPass()
        )
    }
}
