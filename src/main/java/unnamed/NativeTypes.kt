/*
 * Two empty marker interfaces: only whether an object implements one matters.
 */
package unnamed

// 라이브러리 파일과 로그 전달에서 확인만 하는 타입.
interface FlutterLibrarySource

interface NativeBridge
