/*
 * Outcome of an image upload: the uploaded image's URL on success, or an error code.
 */
package evlaria.driver.model.result

sealed class ImageUploadResult {
    enum class ErrorCode {
        UPLOAD_FAILED
    }
    data class Success(val imageUrl: String): ImageUploadResult()
    data class Error(val error: ErrorCode): ImageUploadResult()
}
