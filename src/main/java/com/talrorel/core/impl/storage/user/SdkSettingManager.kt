package com.talrorel.core.impl.storage.user

/** Holder of SDK-side settings; LDSettingsManagerImpl creates it lazily and keeps no state in it yet. */
class SdkSettingManager
