/*
 * An empty subclass of the AndroidX FileProvider; all behavior comes from the parent class.
 */
package com.britezo.sdk

class FileProvider: androidx.core.content.FileProvider()
