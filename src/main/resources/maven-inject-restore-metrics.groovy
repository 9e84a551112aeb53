// Copied into <Maven home>/.develocity/custom-user-data after an artifact cache restore, with the
// placeholder below replaced by that Maven home. Adds the restore metrics written there to the
// build scan of the script's binding (a key with an empty value becomes a tag).
def metricsFile = new File('__M2_BASE_DIR__/.develocity/artifact-cache/restore/metrics.properties')
if (metricsFile.isFile()) {
    def metrics = new Properties()
    metricsFile.withInputStream { metrics.load(it) }
    metrics.each { key, value ->
        if (value) {
            buildScan.value(key, value)
        } else {
            buildScan.tag(key)
        }
    }
}
