package app.common.contact

import app.util.ContactHelper
import com.talrorel.core.impl.contact.LDContactRepository

/** The contact repository of the account this id names. */
internal fun String.contactRepository(): LDContactRepository = ContactHelper.repositoryFor(this)
